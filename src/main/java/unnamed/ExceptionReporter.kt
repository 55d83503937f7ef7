package unnamed

/** Records exceptions that Dart reports in the app's log (no crash-report service is served). */
object ExceptionReporter {
    fun report(name: String, reason: String, detail: String, extra: Map<String, String>) {
        FileLogger.instance.logError("ExceptionReporter", "$name: $reason\n$detail\n$extra")
    }
}
