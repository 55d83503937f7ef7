/*
 * Checks that the QR platform view turns the frames its camera reads from an image file into
 * onRecognizeQR calls to Dart. A QR code is drawn into a PGM file and set as FrameCamera's source.
 * The view is then created through the engine's registered factory while the test pumps the main
 * looper until a call arrives.
 */
package unnamed

import android.os.Looper
import camera.FrameCamera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lorviro.music.AppStartTest
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrScannerTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** The code as a grey PGM image, black modules on white. */
    private fun qrImage(text: String): File {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // A set module is byte 0, black; -1 is 0xFF, 255, white.
        val pixels = ByteArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) 0 else -1 }
        // P5 is binary greyscale PGM: width, height and a maximum value of 255, then one byte per
        // pixel.
        return folder.newFile("qr.pgm").apply { writeBytes("P5\n${matrix.width} ${matrix.height}\n255\n".toByteArray() + pixels) }
    }

    @Test
    fun theQrViewSendsTheCodesItsCameraSeesToDart() {
        val activity = AppStartTest.startLauncher()
        val engine = EngineCache.get()!!
        val calls = mutableListOf<MethodCall>()
        // The _3 suffix matches the view id 3 passed to the factory below.
        engine.dartExecutor.setDartMessageHandler("net.touchcapture.qr.flutterqrplus/qrview_3") { message, _ ->
            calls += StandardMethodCodec.INSTANCE.decodeMethodCall(message)
        }
        FrameCamera.source = qrImage("https://example.org/album/42")

        val factory = engine.platformViewRegistry.getFactory("net.touchcapture.qr.flutterqrplus/qrview")
        val view = factory.create(activity, 3, null)
        // Up to 500 rounds of idling plus a 20 ms sleep, about ten seconds.
        for (wait in 1..500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (calls.isNotEmpty()) break
            Thread.sleep(20)
        }
        view.dispose()

        assertEquals("onRecognizeQR", calls.first().method)
        assertEquals(mapOf("code" to "https://example.org/album/42", "type" to "QR_CODE"), calls.first().arguments)
    }
}
