/*
 * Extends Flutter's standard codec so three message classes travel as a one-byte type marker
 * followed by their list form, which is decoded back through fromList. All other values use the
 * standard encoding unchanged.
 */
package unnamed

import io.flutter.plugin.common.StandardMessageCodec

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object CustomMessageCodec : StandardMessageCodec() {
    /**
     * A marker whose payload is not a list yields null instead of a message.
     */
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type) {
        (-128).toByte() -> RequestMessage.fromList(readValue(buffer) as? List<Any?> ?: return null)
        (-127).toByte() -> ResultMessage.fromList(readValue(buffer) as? List<Any?> ?: return null)
        (-126).toByte() -> StatusMessage.fromList(readValue(buffer) as? List<Any?> ?: return null)
        else -> super.readValueOfType(type, buffer)
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) = when (value) {
        is RequestMessage -> {
            // write keeps the low eight bits, so -128 becomes byte 0x80, which reads back as
            // (-128).toByte() in readValueOfType.
            stream.write(-128)
            writeValue(stream, value.toList())
        }
        is ResultMessage -> {
            stream.write(-127)
            writeValue(stream, value.toList())
        }
        is StatusMessage -> {
            stream.write(-126)
            writeValue(stream, value.toList())
        }
        else -> super.writeValue(stream, value)
    }
}
