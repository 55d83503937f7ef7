/*
 * On engine attach, registers a platform view factory for the QR view type, built with the
 * engine's messenger. The current activity and its binding are copied into QrScannerRegistry on
 * attach and reattach. Both detach paths clear them, so the registry holds nulls whenever no
 * activity is attached.
 */
package unnamed

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class QrScannerPlugin : FlutterPlugin, ActivityAware {

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    binding.platformViewRegistry.registerViewFactory(
      "net.touchcapture.qr.flutterqrplus/qrview",
      QrScannerViewFactory(binding.binaryMessenger)
    )
  }

  /**
   * Engine detach does nothing here.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    QrScannerRegistry.activity = binding.activity
    QrScannerRegistry.binding = binding
  }

  override fun onDetachedFromActivityForConfigChanges() {
    QrScannerRegistry.activity = null
    QrScannerRegistry.binding = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    QrScannerRegistry.activity = binding.activity
    QrScannerRegistry.binding = binding
  }

  override fun onDetachedFromActivity() {
    QrScannerRegistry.activity = null
    QrScannerRegistry.binding = null
  }
}
