package unnamed

import android.app.Application

import io.flutter.embedding.engine.plugins.FlutterPlugin

class TrimLogPlugin : FlutterPlugin {
    companion object {
        /**
         * This flag lives in the companion, so all plugin instances share it. The route observer
         * attaches only on the first attach in this process, while the other APIs attach on every
         * call.
         */
        private var initialized = false
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        PluginHostApi.setUpApi(binding.binaryMessenger)
        if (!initialized) {
            RouteObserverManager.getInstance().attachTo(binding.binaryMessenger)
            initialized = true
        }
        AppPluginRegistrar.attachToEngine(binding)
        FileApi.attach(binding)
        ToastManager.initialize(binding.applicationContext as Application)
        ToastManager.setUp(binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        PluginHostApi.clearApi(binding.binaryMessenger)
        RouteObserverManager.getInstance().detachFrom(binding.binaryMessenger)
        AppPluginRegistrar.attachMessenger(binding.binaryMessenger)
        FileApi.detach(binding.binaryMessenger)
    }
}
