/*
 * Extends StandardMessageCodec with type tag 128 for KeepAliveEntity. Writing emits the tag byte
 * and then the entity's toList as a standard list; reading that tag decodes the next value as a
 * list and rebuilds the entity with fromList. All other types go to the standard codec.
 */
package unnamed

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Pigeon codec for [KeepAliveEntity] children. */
object KeepAliveEntityCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            // 128.toByte() is -128, the signed form of the unsigned byte 128 that writeValue
            // emits; a value that does not decode as a list yields null.
            128.toByte() -> {
                return (readValue(buffer) as? List<Any>)?.let {
                    KeepAliveEntity.fromList(it)
                }
            }
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is KeepAliveEntity -> {
                stream.write(128)
                writeValue(stream, value.toList())
            }
            else -> super.writeValue(stream, value)
        }
    }
}
