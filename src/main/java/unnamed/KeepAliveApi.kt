/*
 * Connects a KeepAliveApi implementation to Dart through two BasicMessageChannels, one per method,
 * both using KeepAliveEntityCodec. setUp derives each channel name from a fixed prefix, the method
 * name and an optional suffix. Every handler replies with a list: [null] on success, or the list
 * from PigeonResultWrapper.wrapError on failure. Passing a null api removes both handlers.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Host-side API that Dart calls over Flutter message channels. An exception thrown by either
 * method becomes an error reply built by PigeonResultWrapper.wrapError instead of escaping the
 * handler.
 */
interface KeepAliveApi {
    fun startKeepAlive(entity: KeepAliveEntity)

    fun cancelKeepAlive()

    companion object {
        /** The codec used by KeepAliveApi. */
        val codec: MessageCodec<Any?> by lazy {
            KeepAliveEntityCodec
        }

        /** Sets up an instance of `KeepAliveApi` to handle messages through the `binaryMessenger`. */
        fun setUp(binaryMessenger: BinaryMessenger, api: KeepAliveApi?, messageChannelSuffix: String = "") {
            // A suffix "abc" becomes ".abc", giving names such as "...startKeepAlive.abc"; an
            // empty suffix leaves the names unchanged, so separate instances can register under
            // distinct names on one messenger.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
            run {
                val channel = BasicMessageChannel<Any?>(
                        binaryMessenger,
                        "dev.flutter.pigeon.trim_base_plugin.HostKeepAliveApi.startKeepAlive$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        val args = message as List<Any?>
                        // The message must be a list whose first element the codec has already
                        // decoded into a KeepAliveEntity (type tag 128).
                        val entityArg = args[0] as KeepAliveEntity
                        val wrapped: List<Any?> = try {
                            api.startKeepAlive(entityArg)
                            // A one-element list holding null is the success reply for a method
                            // with no return value.
                            listOf(null)
                        } catch (exception: Throwable) {
                            PigeonResultWrapper.wrapError(exception)
                        }
                        reply.reply(wrapped)
                    }
                } else {
                    // Clearing the handler unregisters this channel on the messenger.
                    channel.setMessageHandler(null)
                }
            }
            run {
                val channel = BasicMessageChannel<Any?>(
                        binaryMessenger,
                        "dev.flutter.pigeon.trim_base_plugin.HostKeepAliveApi.cancelKeepAlive$separatedMessageChannelSuffix", codec)
                if (api != null) {
                    // The message body is ignored because cancelKeepAlive takes no arguments.
                    channel.setMessageHandler { _, reply ->
                        val wrapped: List<Any?> = try {
                            api.cancelKeepAlive()
                            listOf(null)
                        } catch (exception: Throwable) {
                            PigeonResultWrapper.wrapError(exception)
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
