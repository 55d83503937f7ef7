package com.lorviro.music

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import unnamed.EngineCache

/** Plays the Dart side of the shared engine's messenger in tests. */
class FakeDart(val engine: FlutterEngine = EngineCache.get()!!) {
    private val executor get() = engine.dartExecutor

    /** Messages the host sent to Dart, by channel, decoded. */
    val received = mutableMapOf<String, MutableList<Any?>>()

    /** Sends a message from Dart to a host channel and returns the decoded reply. */
    fun send(channel: String, message: Any?, codec: MessageCodec<Any?> = StandardMessageCodec.INSTANCE): Any? {
        var answer: Any? = null
        executor.dispatchFromDart(channel, codec.encodeMessage(message)) { reply -> answer = reply?.let(codec::decodeMessage) }
        return answer
    }

    /** Calls a method of a host MethodChannel; returns the decoded envelope (throws FlutterException on error). */
    fun invoke(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = NOT_IMPLEMENTED
        executor.dispatchFromDart(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments))) { reply ->
            answer = reply?.let(StandardMethodCodec.INSTANCE::decodeEnvelope) ?: NOT_IMPLEMENTED
        }
        return answer
    }

    /** Answers host messages on a channel with what [reply] returns, recording each message. */
    fun answer(channel: String, codec: MessageCodec<Any?> = StandardMessageCodec.INSTANCE, reply: (Any?) -> Any? = { null }) {
        executor.setDartMessageHandler(channel) { message, binaryReply ->
            val decoded = codec.decodeMessage(message)
            received.getOrPut(channel) { mutableListOf() }.add(decoded)
            binaryReply.reply(codec.encodeMessage(reply(decoded)))
        }
    }

    /** Listens on a host EventChannel and collects the events it sends. */
    fun listen(channel: String): MutableList<Any?> {
        val events = mutableListOf<Any?>()
        executor.setDartMessageHandler(channel) { message, _ ->
            if (message != null) events.add(StandardMethodCodec.INSTANCE.decodeEnvelope(message))
        }
        invoke(channel, "listen")
        return events
    }

    companion object {
        val NOT_IMPLEMENTED = Any()
    }
}
