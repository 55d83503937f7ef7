/*
 * Binds the log, global-event and HTTP-cache Pigeon APIs to an engine's messenger and routes their
 * calls into FileLogger and EventBus. attachToEngine must run before Dart calls arrive, and
 * detachMessenger clears the log and event handlers.
 */
package unnamed

import com.welririx.libnetwork.network.cache.DataHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

/**
 * TrimLogPlugin's own APIs: the Dart log calls, written at FileLogger's matching level, Dart's
 * global events, posted to EventBus, and DataHelper's HTTP cache, kept by Dart.
 */
object AppPluginRegistrar : TrimLogPigeonApi, GlobalEventBusSender {
    fun attachToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        TrimLogPigeonApi.setUp(binding.binaryMessenger, this)
        GlobalEventBusSender.setUp(binding.binaryMessenger, this)
        // DataHelper's cache updates go to Dart through a Flutter API bound to this messenger.
        DataHelper.setDataUpdateListener(TrimHttpCacheListener(TrimHttpCacheApi(binding.binaryMessenger)))
    }

    fun detachMessenger(binaryMessenger: BinaryMessenger) {
        TrimLogPigeonApi.setUp(binaryMessenger, null)
        GlobalEventBusSender.setUp(binaryMessenger, null)
    }

    override fun fire(globalEvent: GlobalEvent) = EventBus.post(globalEvent)

    override fun verbose(tag: String, message: String) = FileLogger.instance.logVerbose(tag, message)

    override fun debug(tag: String, message: String) = FileLogger.instance.logDebug(tag, message)

    override fun info(tag: String, message: String) = FileLogger.instance.logInfo(tag, message)

    override fun warn(tag: String, message: String) = FileLogger.instance.logWarn(tag, message)

    /**
     * A stack trace, when given, goes on a new line after the message, in one log entry.
     */
    override fun error(tag: String, message: String, ex: String?) =
        FileLogger.instance.logError(tag, if (ex == null) message else "$message\n$ex")
}
