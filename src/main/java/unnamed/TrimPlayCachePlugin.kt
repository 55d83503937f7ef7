package unnamed

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/** Sets the play cache's channel handler on the engine and stops its worker on detach. */
class TrimPlayCachePlugin : FlutterPlugin {
    private lateinit var channel: MethodChannel
    private lateinit var handler: PlayCacheChannelHandler

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        handler = PlayCacheChannelHandler(binding.applicationContext)
        channel = MethodChannel(binding.binaryMessenger, "trim_play_cache")
        channel.setMethodCallHandler(handler)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        handler.dispose()
    }
}
