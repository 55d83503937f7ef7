// Stand-in for the device camera: its preview frames are the grey image of a PGM file.
package camera

import java.io.File
import kotlin.concurrent.thread

/**
 * While open, hands the luminance of [source] (a binary PGM, "P5") to the callback every
 * [FRAME_INTERVAL_MS] on its own thread, as a camera hands over the Y plane of its preview.
 */
class FrameCamera {
    private var feeder: Thread? = null

    fun open(onFrame: (data: ByteArray, width: Int, height: Int) -> Unit) {
        feeder = thread(isDaemon = true, name = "camera") {
            try {
                while (true) {
                    source?.takeIf { it.isFile }?.let { file ->
                        val (data, width, height) = readPgm(file.readBytes())
                        onFrame(data, width, height)
                    }
                    Thread.sleep(FRAME_INTERVAL_MS)
                }
            } catch (e: InterruptedException) {
                // closed
            }
        }
    }

    fun close() {
        feeder?.interrupt()
        feeder = null
    }

    private fun readPgm(bytes: ByteArray): Triple<ByteArray, Int, Int> {
        var at = 0
        fun token(): String {
            while (bytes[at].toInt().toChar().isWhitespace() || bytes[at] == '#'.code.toByte()) {
                if (bytes[at] == '#'.code.toByte()) while (bytes[at] != '\n'.code.toByte()) at++
                at++
            }
            val start = at
            while (!bytes[at].toInt().toChar().isWhitespace()) at++
            return String(bytes, start, at - start)
        }
        require(token() == "P5") { "not a binary PGM" }
        val width = token().toInt()
        val height = token().toInt()
        require(token().toInt() < 256) { "not 8-bit" }
        return Triple(bytes.copyOfRange(at + 1, at + 1 + width * height), width, height)
    }

    companion object {
        const val FRAME_INTERVAL_MS = 100L

        /** The image file the camera sees; null shows it nothing. */
        @Volatile var source: File? = null
    }
}
