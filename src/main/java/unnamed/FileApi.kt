package unnamed

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

/** Attached and detached by TrimLogPlugin; nothing in the files tells what it serves. */
object FileApi {
    fun attach(binding: FlutterPlugin.FlutterPluginBinding) {}

    fun detach(binaryMessenger: BinaryMessenger) {}
}
