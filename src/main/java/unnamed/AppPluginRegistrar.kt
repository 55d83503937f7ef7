package unnamed

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

/** TrimLogPlugin's own APIs: the Dart log calls, written at FileLogger's matching level. */
object AppPluginRegistrar : TrimLogPigeonApi {
    fun attachToEngine(binding: FlutterPlugin.FlutterPluginBinding) = TrimLogPigeonApi.setUp(binding.binaryMessenger, this)

    fun detachMessenger(binaryMessenger: BinaryMessenger) = TrimLogPigeonApi.setUp(binaryMessenger, null)

    override fun verbose(tag: String, message: String) = FileLogger.instance.logVerbose(tag, message)

    override fun debug(tag: String, message: String) = FileLogger.instance.logDebug(tag, message)

    override fun info(tag: String, message: String) = FileLogger.instance.logInfo(tag, message)

    override fun warn(tag: String, message: String) = FileLogger.instance.logWarn(tag, message)

    override fun error(tag: String, message: String, ex: String?) =
        FileLogger.instance.logError(tag, if (ex == null) message else "$message\n$ex")
}
