/*
 * Lets a GlobalEvent cross a Flutter channel: writing puts type byte 128 and then the event as the
 * list [type, data], and reading turns that list back into a GlobalEvent.
 */
package unnamed

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Adds type 128 for GlobalEvent, as `[type, data]`, on top of the standard types. */
object GlobalEventCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            // A payload that is not a list decodes to null instead of throwing.
            128.toByte() -> (readValue(buffer) as? List<Any?>)?.let { GlobalEvent.fromList(it) }
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is GlobalEvent -> {
                stream.write(128)
                writeValue(stream, value.toList())
            }
            else -> super.writeValue(stream, value)
        }
    }
}
