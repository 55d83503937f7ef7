package unnamed

/** Native log lines of the channels and routes, written through FileLogger. */
class LogApiChannel {
    companion object {
        fun i(tag: String, msg: String) = FileLogger.instance.logInfo(tag, msg)

        fun log(tag: String, msg: String) = i(tag, msg)
    }
}
