package unnamed

/** The error a pigeon call gets when nothing answers on its channel. */
object PigeonErrors {
    fun connectionError(channelName: String): FlutterError =
        FlutterError("channel-error", "Unable to establish connection on channel: '$channelName'.", "")
}
