package com.lorviro.trim_base_plugin

import android.content.Context
import androidx.core.content.ContextCompat
import com.lorviro.trim_base_plugin.plugin.TRIMSystemVolumePluginImpl
import io.flutter.embedding.engine.plugins.FlutterPlugin
import unnamed.KeepAliveApi
import unnamed.KeepAliveEntity

/**
 * The trim_base_plugin Flutter plugin: its system volume channels and its keep-alive API live while
 * it is attached.
 */
class TrimBasePlugin : FlutterPlugin, KeepAliveApi {
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        KeepAliveApi.setUp(binding.binaryMessenger, this)
        TRIMSystemVolumePluginImpl.setupChannels(binding)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        KeepAliveApi.setUp(binding.binaryMessenger, null)
        TRIMSystemVolumePluginImpl.teardown()
    }

    /** Starts (or updates) the foreground service and its notification. */
    override fun startKeepAlive(entity: KeepAliveEntity) {
        val context = checkNotNull(context)
        ContextCompat.startForegroundService(context, KeepAliveService.intent(context, entity))
    }

    override fun cancelKeepAlive() {
        val context = checkNotNull(context)
        context.stopService(KeepAliveService.intent(context))
    }
}
