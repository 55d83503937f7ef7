/*
 * Sends cache read and write requests from Kotlin to Flutter over message channels and reports
 * each reply through a Result callback. Each call builds its channel name, packs its arguments
 * into a list and decodes the reply list: more than one entry means an error with code, message
 * and details, while a single entry holds the value. Any other reply becomes a connection error.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

/** Represents Flutter messages that can be called from Kotlin. */
@Suppress("UNCHECKED_CAST")
class TrimHttpCacheApi(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /** The codec used by TrimHttpCacheApi. */
    val codec: MessageCodec<Any?> by lazy {
      StandardMessageCodec()
    }
  }
  fun readCache(apiArg: String, paramsArg: Map<String?, Any?>?, isUserDataArg: Boolean, cacheNameArg: String, tagArg: String?, callback: (Result<String?>) -> Unit)
{
    // An empty suffix adds nothing, and suffix "a" appends ".a", so separate instances can use
    // separate channels.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.trim_common_plugin.TrimHttpCacheApi.readCache$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    // The Flutter side must read the arguments in this same order.
    channel.send(listOf(apiArg, paramsArg, isUserDataArg, cacheNameArg, tagArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(it[0] as String?))
        }
      } else {
        // A reply that is not a list, such as null, is treated as the channel being unreachable.
        callback(Result.failure(PigeonErrors.connectionError(channelName)))
      }
    }
  }
  fun writeCache(apiArg: String, paramsArg: Map<String?, Any?>?, isUserDataArg: Boolean, jsonStringArg: String, cacheNameArg: String, tagArg: String?, callback: (Result<Boolean>) -> Unit)
{
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.trim_common_plugin.TrimHttpCacheApi.writeCache$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
    channel.send(listOf(apiArg, paramsArg, isUserDataArg, jsonStringArg, cacheNameArg, tagArg)) {
      if (it is List<*>) {
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else if (it[0] == null) {
          callback(Result.failure(FlutterError("null-error", "Flutter api returned null value for non-null return value.", "")))
        } else {
          callback(Result.success(it[0] as Boolean))
        }
      } else {
        callback(Result.failure(PigeonErrors.connectionError(channelName)))
      }
    }
  }
}
