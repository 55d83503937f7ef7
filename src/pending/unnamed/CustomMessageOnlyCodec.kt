/*
 * Extends Flutter's standard message codec with one extra type. A CustomMessage is written as byte
 * 128 followed by its toList() list, and that byte reads back as signed -128, which rebuilds the
 * message through CustomMessage.fromList. Other values use the standard encoding.
 */
package unnamed

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object CustomMessageOnlyCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        if (type == (-128).toByte()) {
            // id 为 -128 表示读取自定义类型
            val list = readValue(buffer)
            // A payload that is not a list yields null instead of a cast failure.
            return CustomMessage.fromList(list as? List<*> ?: return null)
        } else {
            return super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        if(value !is CustomMessage){
            super.writeValue(stream, value)
            return
        }
        // id 为 -128 表示写入自定义类型
        stream.write(128)
        writeValue(stream,value.toList())
    }

}
