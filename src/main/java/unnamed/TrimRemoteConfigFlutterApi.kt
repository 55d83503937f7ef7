/*
 * Sends config updates from Kotlin to the Flutter side over a message channel and turns the reply
 * into a Result for the caller.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

/** Generated class from Pigeon that represents Flutter messages that can be called from Kotlin. */
@Suppress("UNCHECKED_CAST")
class TrimRemoteConfigFlutterApi(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /** The codec used by TrimRemoteConfigFlutterApi. */
    val codec: MessageCodec<Any?> by lazy { StandardMessageCodec() }
  }
  fun sendConfigUpdate(configArg: Map<String, Any?>, callback: (Result<Unit>) -> Unit) {
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.trim_remote_config.TrimRemoteConfigProvider.onConfigUpdate$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    // The map is wrapped in a one-element list as the single argument.
    channel.send(listOf(configArg)) {
      // A list longer than one is read as the code, message and details of a FlutterError, and a
      // one-element list means success. Any other reply, such as null when nothing on the Flutter
      // side handles the channel, becomes a connection error.
      if (it is List<*>) {
        if (it.size > 1) {
          callback.invoke(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback.invoke(Result.success(Unit))
        }
      } else {
        callback.invoke(Result.failure(PigeonErrors.connectionError(channelName)))
      }
    }
  }
}
