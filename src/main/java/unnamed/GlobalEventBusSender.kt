package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Generated interface from Pigeon that represents a handler of messages from Flutter.
 */
interface GlobalEventBusSender {
  fun fire(globalEvent: GlobalEvent)
  companion object {
    /** The codec used by GlobalEventBusSender. */
    val codec: MessageCodec<Any> by lazy {
      GlobalEventCodec
    }
    /**
     * Sets up an instance of `GlobalEventBusSender` to handle messages through the `binaryMessenger`.
     * Passing a `null` handler to `setUp` will remove the handler.
     */
    @Suppress("UNCHECKED_CAST")
    fun setUp(binaryMessenger: BinaryMessenger, api: GlobalEventBusSender?, messageChannelSuffix: String = "") {
      // An empty suffix keeps the base channel name. Any other suffix is appended after a dot, so
      // separate instances get separate channels.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      run {
        val channel = BasicMessageChannel<Any>(binaryMessenger, "dev.flutter.pigeon.trim_base_plugin.GlobalEventBusSender.fire$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val globalEventArg = args[0] as GlobalEvent
            val wrapped: List<Any?> = try {
              api.fire(globalEventArg)
              listOf(null)
            } catch (exception: Throwable) {
              PigeonResultWrapper.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          // A null api unregisters the handler from this channel.
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
