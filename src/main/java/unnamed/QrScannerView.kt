package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import camera.FrameCamera
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * The QR view: while it lives, the camera's frames are decoded with ZXing, and each code found is
 * sent to Dart as `onRecognizeQR {code, type}` on the view's channel `<view type>_<view id>`.
 */
class QrScannerView(context: Context, messenger: BinaryMessenger, viewId: Int) : PlatformView {
    private val channel = MethodChannel(messenger, "net.touchcapture.qr.flutterqrplus/qrview_$viewId")
    private val preview = View(context)
    private val main = Handler(Looper.getMainLooper())
    private val reader = QRCodeReader()
    private val camera = FrameCamera().apply { open(::onFrame) }

    /** Runs on the camera's thread; the frame is its luminance (Y) plane. */
    private fun onFrame(data: ByteArray, width: Int, height: Int) {
        val bitmap = BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))
        val result = try {
            reader.decode(bitmap)
        } catch (e: ReaderException) {
            return
        } finally {
            reader.reset()
        }
        main.post { channel.invokeMethod("onRecognizeQR", mapOf("code" to result.text, "type" to result.barcodeFormat.name)) }
    }

    override fun getView(): View = preview

    override fun dispose() = camera.close()
}
