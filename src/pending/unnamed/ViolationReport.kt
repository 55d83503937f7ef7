package unnamed

/**
 * A class of a violation policy that reports the detected violations.
 *
 * @param value represents a detected violation.
 * @param tag is used for logging.
 * @param message to write into a logcat or throw as an exception.
 * @param logger to write a [message] and a [tag].
 * @param verificationMode as an action to perform.
 */
class ViolationReport internal constructor(
    private val value: Any,
    private val tag: String,
    private val message: String,
    private val logger: Logger,
    private val verificationMode: VerificationMode
): ViolationPolicy() {

    /**
     * Will be thrown if the [verificationMode] is [VerificationMode.STRICT].
     */
    private val error = MessageException(buildMessage(value, message)).apply {
        // Drops the two innermost frames so the trace begins closer to the code that reported the
        // violation.
        stackTrace = stackTrace.drop(2).toTypedArray()
    }

    /**
     * The outcome is already fixed, so extra conditions are ignored and this same policy is
     * returned.
     */
    override fun withCondition(message: String, condition: Condition): ViolationPolicy = this

    /**
     * STRICT throws the error built at construction; QUIET does nothing.
     */
    override fun handle(): Any? = when (verificationMode) {
        VerificationMode.STRICT -> throw error
        VerificationMode.LOG    -> {
            logger.log(tag, buildMessage(value, message))
            null
        }
        VerificationMode.QUIET -> null
    }
}
