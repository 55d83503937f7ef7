package unnamed

import android.util.Log

/** Builds the reply lists of pigeon host APIs: `[result]`, or `[code, message, details]`. */
object PigeonResultWrapper {
    fun wrapResult(result: Any?): List<Any?> = listOf(result)

    fun wrapError(exception: Throwable): List<Any?> =
        if (exception is CodedException2) {
            listOf(exception.code, exception.message, exception.data)
        } else {
            listOf(
                exception.javaClass.simpleName,
                exception.toString(),
                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
            )
        }
}
