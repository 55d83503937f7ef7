/*
 * Bridges the music stream volume to Flutter as a ratio from 0 to 1. A method channel reads and
 * sets the ratio, and an event channel pushes it whenever the volume-changed broadcast arrives or
 * setVolume runs. All state lives in this singleton, so setupChannels must run before any call,
 * and teardown clears the channels, sink, receiver and context together. A second setupChannels
 * without teardown replaces the channels but keeps the first receiver.
 */
package com.lorviro.trim_base_plugin.plugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.math.roundToInt

object TRIMSystemVolumePluginImpl : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var appContext: Context? = null
    private var audioManager: AudioManager? = null
    private var eventSink: EventChannel.EventSink? = null
    private var volumeReceiver: BroadcastReceiver? = null

    fun setupChannels(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        audioManager =
            appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        val methodChannel =
            MethodChannel(binding.binaryMessenger, "com.lorviro.trim_base_plugin/system_volume")
        methodChannel.setMethodCallHandler(this)
        this.methodChannel = methodChannel

        val eventChannel =
            EventChannel(binding.binaryMessenger, "com.lorviro.trim_base_plugin/system_volume_events")
        eventChannel.setStreamHandler(this)
        this.eventChannel = eventChannel

        registerVolumeReceiver()
    }

    fun teardown() {
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        eventSink = null
        // Runs before appContext is cleared, because unregisterVolumeReceiver needs the context to
        // reach the receiver.
        unregisterVolumeReceiver()

        methodChannel = null
        eventChannel = null
        audioManager = null
        appContext = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getVolume" -> result.success(getVolumeRatio())
            "setVolume" -> {
                // A missing volume becomes 0.0, and values outside 0 to 1 are clamped, so 1.7 sets
                // the maximum.
                val volume = call.argument<Number>("volume")?.toDouble() ?: 0.0

                setVolumeRatio(volume.coerceIn(0.0, 1.0))

                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /// 音量变化流
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Ratios are only sent while a Dart listener is attached; changes in between are dropped,
        // not queued.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    private fun getVolumeRatio(): Double {
        // 0.7 is returned when there is no AudioManager or no positive maximum, which also keeps
        // the division below from using zero.
        val manager =
            audioManager ?: return 0.7
        val max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (max <= 0) return 0.7
        val value = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
        return value.toDouble() / max.toDouble()
    }

    private fun setVolumeRatio(ratio: Double) {
        val manager =
            audioManager ?: return
        val max = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Example: ratio 0.5 with a maximum of 15 gives 7.5, rounded to 8, so the sink then
        // receives 8/15 ≈ 0.533 rather than 0.5.
        val value = (ratio * max).roundToInt().coerceIn(0, max)
        // Flag 0 requests no volume UI or sound with the change.
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
        eventSink?.success(this.getVolumeRatio())
    }

    fun registerVolumeReceiver() {
        // The null check keeps a single receiver registered however often this runs.
        if (volumeReceiver != null) return
        val context =
            appContext ?: return

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                eventSink?.success(this@TRIMSystemVolumePluginImpl.getVolumeRatio())
            }
        }

        volumeReceiver = receiver
        context.registerReceiver(
            receiver,
            IntentFilter("android.media.VOLUME_CHANGED_ACTION")
        )
    }

    fun unregisterVolumeReceiver() {
        val context =
            appContext ?: return
        val receiver =
            volumeReceiver ?: return
        // Any failure from unregisterReceiver is ignored so the field is still cleared.
        runCatching {
            context.unregisterReceiver(receiver)
        }
        volumeReceiver = null
    }

}
