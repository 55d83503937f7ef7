package unnamed

import android.app.Application

import io.flutter.embedding.engine.plugins.FlutterPlugin

class TrimLogPlugin : FlutterPlugin {
    companion object {
        /**
         * This flag lives in the companion, so all plugin instances share it. The route observer
         * attaches on the first attach in this process and again on the first after a detach,
         * while the other APIs attach on every call.
         */
        private var initialized = false
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        HarmonyHostApi.setUpApi(binding.binaryMessenger)
        if (!initialized) {
            RouteObserverManager.instance.attachTo(binding.binaryMessenger)
            initialized = true
        }
        AppPluginRegistrar.attachToEngine(binding)
        FileApi.attach(binding)
        ToastManager.initContext(binding.applicationContext as Application)
        ToastManager.init(binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        HarmonyHostApi.clearApi(binding.binaryMessenger)
        RouteObserverManager.instance.detachFrom(binding.binaryMessenger)
        initialized = false
        AppPluginRegistrar.detachMessenger(binding.binaryMessenger)
        FileApi.detach(binding.binaryMessenger)
    }
}
