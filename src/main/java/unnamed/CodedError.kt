package unnamed

/**
 * The message adds the cause's description, e.g. "timeout (net)".
 */
class CodedError constructor(val errorCause: ErrorCause, val errorMessage: String) :
    Error("$errorMessage (${errorCause.description()})")

/** Where an error came from; its description ends the error's message. */
interface ErrorCause {
    fun description(): String
}
