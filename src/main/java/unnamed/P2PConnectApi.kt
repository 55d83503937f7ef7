/*
 * Bridges Flutter messages to a native P2P connection service. P2PConnectApi declares five
 * asynchronous operations, and setUp binds each one to its own BasicMessageChannel on the given
 * messenger, all sharing one codec. Each handler unpacks the argument list and calls the matching
 * method. It replies only when the implementation invokes the callback, sending either a wrapped
 * error or a wrapped result. Passing a null api removes all five handlers, and calling setUp again
 * with an api restores them.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** p2p 连接信息 */
interface P2PConnectApi {
    /**
     * Starts with the given socket string; the Long delivered through the callback goes back to
     * Dart unchanged inside the success wrapper.
     */
    fun startWithSocket(socket: String, callback: (Result<Long>) -> Unit)

    /**
     * Same reply path as startWithSocket, but the argument is a port number.
     */
    fun startWithPort(port: Long, callback: (Result<Long>) -> Unit)

    /**
     * Takes no arguments, so its channel handler ignores the incoming message body.
     */
    fun connectStatus(callback: (Result<Long>) -> Unit)

    /**
     * Completes with Unit, so on success Dart receives a wrapped null.
     */
    fun stop(callback: (Result<Unit>) -> Unit)

    fun connectConfig(config: P2PConnectConfig, callback: (Result<Unit>) -> Unit)

    companion object {
        /** The codec used by P2PConnectApi. */
        val codec: MessageCodec<Any?> by lazy {
            // Resolved once on first access and shared by every channel created in setUp; the
            // connectConfig handler relies on it decoding args[0] into a P2PConnectConfig.
            P2PConnectMessageCodec
        }

        /** Sets up an instance of `P2PConnectApi` to handle messages through the `binaryMessenger`. */
        fun setUp(
            binaryMessenger: BinaryMessenger,
            api: P2PConnectApi?,
            messageChannelSuffix: String = ""
        ) {
            // An empty suffix leaves channel names unchanged, while "a" becomes ".a", so the stop
            // channel is named ...P2PConnectPlugin.stop.a and differently suffixed setUp calls
            // register on distinct channels.
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
            val connectConfigChannelName = "dev.flutter.pigeon.nas.P2PConnectPlugin.connectConfig$separatedMessageChannelSuffix"
            val connectConfigChannel = BasicMessageChannel<Any?>(
                binaryMessenger, connectConfigChannelName, codec
            )
            if (api != null) {
                // Arguments arrive as a list whose first element must be a P2PConnectConfig; an
                // element of any other type makes the cast throw inside the handler before api is
                // called.
                connectConfigChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    val configArg = args[0] as P2PConnectConfig
                    api.connectConfig(configArg) { it ->
                        val error = it.exceptionOrNull()
                        if (error != null) {
                            // A failure reaches Dart as the wrapped exception from the Result;
                            // success replies with a wrapped null because the operation returns
                            // Unit.
                            reply.reply(PigeonResultWrapper.wrapError(error))
                        } else {
                            reply.reply(PigeonResultWrapper.wrapResult(null))
                        }
                    }
                }
            } else {
                // With a null api this channel is left without a handler, so Dart calls on it find
                // nothing to answer them.
                connectConfigChannel.setMessageHandler(null)
            }

            val startWithPortChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.nas.P2PConnectPlugin.startWithPort$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                startWithPortChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    // Small numbers arrive as Int from the Dart side
                    val portArg = args[0].let { num -> if (num is Int) num.toLong() else num as Long }
                    // For example, a port of 8080 arrives as Int and is widened to 8080L; a value
                    // of any type other than Int or Long makes the cast throw before this call.
                    api.startWithPort(portArg) { it ->
                        val error = it.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonResultWrapper.wrapError(error))
                        } else {
                            // getOrNull yields the Long the implementation delivered, which is
                            // then sent inside the success wrapper.
                            val data = it.getOrNull()
                            reply.reply(PigeonResultWrapper.wrapResult(data))
                        }
                    }
                }
            } else {
                startWithPortChannel.setMessageHandler(null)
            }

            val startWithSocketChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.nas.P2PConnectPlugin.startWithSocket$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                startWithSocketChannel.setMessageHandler { message, reply ->
                    val args = message as List<Any?>
                    // The socket string is the list's first element; a null or non-String element
                    // makes this cast throw.
                    val socketArg = args[0] as String
                    api.startWithSocket(socketArg) { it ->
                        val error = it.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonResultWrapper.wrapError(error))
                        } else {
                            val data = it.getOrNull()
                            reply.reply(PigeonResultWrapper.wrapResult(data))
                        }
                    }
                }
            } else {
                startWithSocketChannel.setMessageHandler(null)
            }

            val connectStatusChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.nas.P2PConnectPlugin.connectStatus$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                // The message is ignored because connectStatus takes no input; the Long status
                // goes back in the success wrapper.
                connectStatusChannel.setMessageHandler { _, reply ->
                    api.connectStatus { it ->
                        val error = it.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonResultWrapper.wrapError(error))
                        } else {
                            val data = it.getOrNull()
                            reply.reply(PigeonResultWrapper.wrapResult(data))
                        }
                    }
                }
            } else {
                connectStatusChannel.setMessageHandler(null)
            }

            val stopChannel = BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.nas.P2PConnectPlugin.stop$separatedMessageChannelSuffix",
                codec
            )
            if (api != null) {
                // Like connectConfig, stop replies with a wrapped null on success.
                stopChannel.setMessageHandler { _, reply ->
                    api.stop { it ->
                        val error = it.exceptionOrNull()
                        if (error != null) {
                            reply.reply(PigeonResultWrapper.wrapError(error))
                        } else {
                            reply.reply(PigeonResultWrapper.wrapResult(null))
                        }
                    }
                }
            } else {
                // After this line, a null api leaves every one of the five channels without a
                // handler.
                stopChannel.setMessageHandler(null)
            }
        }
    }
}
