/*
 * Tag 128 must match in both directions. Writing emits the tag byte and then recurses on the
 * config's field list. Reading decodes that list back into a config. All other tags and values use
 * the standard encoding.
 */
package unnamed

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Pigeon codec of P2PConnectApi: type 128 carries a [P2PConnectConfig] as its field list. */
object P2PConnectMessageCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            // A payload that is not a list yields null instead of a cast failure.
            128.toByte() -> (readValue(buffer) as? List<Any?>)?.let { P2PConnectConfig.decode(it) }
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is P2PConnectConfig -> {
                stream.write(128)
                writeValue(stream, value.toList())
            }
            else -> super.writeValue(stream, value)
        }
    }
}
