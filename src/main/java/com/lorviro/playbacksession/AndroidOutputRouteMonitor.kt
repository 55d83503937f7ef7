/*
 * Reports output route changes to one listener and answers queries about the current media output.
 * start registers a becoming-noisy receiver and an audio device callback, both delivered on
 * handler. Each event is then posted to handler again and forwarded to whatever listener is set
 * when it runs, so a listener cleared with setListener(null) gets no queued events.
 * getCurrentOutput and hasOutputDevices ask AudioManager afresh on each call; the listener is the
 * only state kept.
 */
package com.lorviro.playbacksession

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import unnamed.OutputKind
import unnamed.OutputPrivacy

/**
 * Watches where media plays: the becoming-noisy broadcast and external outputs coming and going.
 * Each callback is posted to [handler].
 */
internal class AndroidOutputRouteMonitor(context: Context, private val handler: Handler) {
    interface RouteListener {
        fun onBecomingNoisy()
        fun onOutputAvailabilityChanged(available: Boolean)
    }

    private val appContext = context
    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private var listener: RouteListener? = null

    fun setListener(listener: RouteListener?) {
        this.listener = listener
    }

    fun start() {
        val noisyReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handler.post { listener?.onBecomingNoisy() }
            }
        }
        // Passing handler as the scheduler makes onReceive run on the handler's thread.
        appContext.registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), null, handler)
        audioManager.registerAudioDeviceCallback(object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) = report(addedDevices, true)

            override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) = report(removedDevices, false)
        }, handler)
    }

    /**
     * Fires only when a changed device is an external output: inputs (isSource) and the built-in
     * speaker and earpiece are skipped. A headset that adds both an output and a mic input reports
     * once for the whole callback, not once per device.
     */
    private fun report(devices: Array<AudioDeviceInfo>, available: Boolean) {
        if (devices.any { !it.isSource && isExternal(it) }) {
            handler.post { listener?.onOutputAvailabilityChanged(available) }
        }
    }

    /** True while an output other than the phone's own speaker and earpiece is connected. */
    fun hasOutputDevices(): Boolean = outputs().any(::isExternal)

    /** The output media plays on: the one routed for media (API 33+), else the top external one. */
    fun getCurrentOutput(): PlaybackOutputSnapshot {
        // getAudioDevicesForAttributes exists from API 33. Below that, or when it returns nothing,
        // the fallback is the first external output, then any output at all.
        val routed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) audioManager.getAudioDevicesForAttributes(MEDIA).firstOrNull() else null
        val device = routed ?: outputs().firstOrNull(::isExternal) ?: outputs().firstOrNull()
        // Device types not listed, such as the earpiece, give PlaybackOutputSnapshot.empty(), as
        // does having no device.
        return when (device?.type) {
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET ->
                PlaybackOutputSnapshot(OutputKind.WIRED, OutputPrivacy.PRIVATE)
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET ->
                PlaybackOutputSnapshot(OutputKind.BLUETOOTH, OutputPrivacy.PRIVATE)
            AudioDeviceInfo.TYPE_USB_HEADSET -> PlaybackOutputSnapshot(OutputKind.USB, OutputPrivacy.PRIVATE)
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> PlaybackOutputSnapshot(OutputKind.SPEAKER, OutputPrivacy.PUBLIC)
            AudioDeviceInfo.TYPE_HDMI -> PlaybackOutputSnapshot(OutputKind.HDMI, OutputPrivacy.PUBLIC)
            else -> PlaybackOutputSnapshot.empty()
        }
    }

    private fun outputs() = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

    /**
     * Every type except the built-in speaker and earpiece counts as external, including types that
     * getCurrentOutput does not classify.
     */
    private fun isExternal(device: AudioDeviceInfo) =
        device.type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER && device.type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE

    companion object {
        /**
         * Media-usage attributes, used to ask the system which device media would play on.
         */
        private val MEDIA = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()
    }
}
