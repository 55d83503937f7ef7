/*
 * Same scheme as the keep-alive codec, for PlatformRouteSettings: tag 128 followed by the object's
 * toList on write, and fromList on read. Untagged values use the standard codec.
 */
package unnamed

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object RouteMessageCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type) {
            128.toByte() -> {
                // The list may hold nulls; a decoded value that is not a list yields null instead
                // of an object.
                return (readValue(buffer) as? List<Any?>)?.let {
                    PlatformRouteSettings.fromList(it)
                }
            }
            else -> super.readValueOfType(type, buffer)
        }
    }
    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is PlatformRouteSettings -> {
                stream.write(128)
                writeValue(stream, value.toList())
            }
            else -> super.writeValue(stream, value)
        }
    }
}
