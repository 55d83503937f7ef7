package unnamed

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** Makes QrScannerPlugin's QR views; Dart sends no creation arguments. */
class QrScannerViewFactory(private val messenger: BinaryMessenger) : PlatformViewFactory(null) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView = QrScannerView(context, messenger, viewId)
}
