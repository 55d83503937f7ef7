/*
 * Routes log calls from Flutter to a Kotlin TrimLogPigeonApi implementation over five basic
 * message channels, one per level: verbose, debug, info, warn and error. setUp builds each channel
 * name from a fixed prefix, a one-letter level and an optional suffix. It then either installs a
 * handler that unpacks the argument list and calls the matching method or, given a null api,
 * clears the handler. Every handler replies, with a one-element null list on success or
 * PigeonResultWrapper's error list if the method throws.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec

/**
 * Implemented on the Kotlin side; error also receives an optional exception text, which may be
 * null.
 */
interface TrimLogPigeonApi {
  fun verbose(tag: String, message: String)
  fun debug(tag: String, message: String)
  fun info(tag: String, message: String)
  fun warn(tag: String, message: String)
  fun error(tag: String, message: String, ex: String?)

  companion object {
    /** The codec used by TrimLogPigeonApi. */
    val codec: MessageCodec<Any?> by lazy {
      // Lazy, so one StandardMessageCodec instance is shared by every channel this companion
      // creates.
      StandardMessageCodec()
    }
    /** Sets up an instance of `TrimLogPigeonApi` to handle messages through the `binaryMessenger`. */
    fun setUp(binaryMessenger: BinaryMessenger, api: TrimLogPigeonApi?, messageChannelSuffix: String = "") {
      // An empty suffix adds nothing; suffix "main" gives
      // "dev.flutter.pigeon.trim_log.TrimLogPigeonApi.v.main", so setups with different suffixes
      // use distinct channels.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      run {
        // The name must match the one the Flutter side sends on, and its final letter picks the
        // level; this block handles verbose.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.trim_log.TrimLogPigeonApi.v$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The message is read as a list with the tag first and the text second. Decoding
            // happens before the try, so only exceptions from the api call itself are turned into
            // an error reply.
            val tagArg = args[0] as String
            val messageArg = args[1] as String
            var wrapped: List<Any?>
            try {
              api.verbose(tagArg, messageArg)
              // A one-element list holding null signals success. Any thrown exception is replaced
              // by the list PigeonResultWrapper.wrapError builds.
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = PigeonResultWrapper.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          // A null api removes the handler, so setUp with null undoes an earlier setUp on the same
          // messenger and suffix.
          channel.setMessageHandler(null)
        }
      }
      run {
        // The debug, info and warn blocks repeat the verbose block, differing only in the channel
        // letter and the method called.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.trim_log.TrimLogPigeonApi.d$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val tagArg = args[0] as String
            val messageArg = args[1] as String
            var wrapped: List<Any?>
            try {
              api.debug(tagArg, messageArg)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = PigeonResultWrapper.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.trim_log.TrimLogPigeonApi.i$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val tagArg = args[0] as String
            val messageArg = args[1] as String
            var wrapped: List<Any?>
            try {
              api.info(tagArg, messageArg)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = PigeonResultWrapper.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.trim_log.TrimLogPigeonApi.w$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val tagArg = args[0] as String
            val messageArg = args[1] as String
            var wrapped: List<Any?>
            try {
              api.warn(tagArg, messageArg)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = PigeonResultWrapper.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.trim_log.TrimLogPigeonApi.e$separatedMessageChannelSuffix", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val tagArg = args[0] as String
            val messageArg = args[1] as String
            // The third element is the optional exception text; null passes through to error
            // unchanged.
            val exArg = args[2] as String?
            var wrapped: List<Any?>
            try {
              api.error(tagArg, messageArg, exArg)
              wrapped = listOf<Any?>(null)
            } catch (exception: Throwable) {
              wrapped = PigeonResultWrapper.wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
