package com.lorviro.trim_base_plugin

import com.lorviro.trim_base_plugin.plugin.TRIMSystemVolumePluginImpl
import io.flutter.embedding.engine.plugins.FlutterPlugin

/** The trim_base_plugin Flutter plugin: its system volume channels live while it is attached. */
class TrimBasePlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) =
        TRIMSystemVolumePluginImpl.setupChannels(binding)

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) =
        TRIMSystemVolumePluginImpl.teardown()
}
