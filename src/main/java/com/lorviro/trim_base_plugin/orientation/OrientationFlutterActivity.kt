/*
 * Releases a requested screen orientation back to SCREEN_ORIENTATION_UNSPECIFIED once the device
 * is physically held the way the screen already shows, but only while system auto-rotate is on.
 * updateOrientation tears down and rebuilds the RotationObserver, the sensor listener and a
 * main-thread Handler. If auto-rotate is on, it then enables the sensor after 500 ms.
 * RotationObserver calls back into onRotationChanged, which repeats that cycle. When the sensor
 * reports the orientation type the configuration already has, a delayed message clears the
 * requested orientation and turns the sensor off. initOrientation only builds when
 * rotationObserver is null, so releaseOrientation has to run first for a rebuild.
 */
package com.lorviro.trim_base_plugin.orientation

import android.content.pm.ActivityInfo
import android.hardware.SensorManager
import android.os.Handler
import android.os.Message
import android.provider.Settings
import com.lorviro.trim_common_plugin.engine.EngineFlutterActivity_v2

open class OrientationFlutterActivity : EngineFlutterActivity_v2(),
    RotationObserver.RotationListener,
    OrientationListener.OrientationCallback {

    // 方向观察者
    private var rotationObserver: RotationObserver? = null

    // 方向监听器
    private var orientationListener: OrientationListener? = null

    // 处理程序
    private var handler: Handler? = null

    // 延迟消息id
    private val delayMessageId: Int = 10099

    // 旋转观察者
    override fun onRotationChanged() {
        updateOrientation()
    }

    // 方向
    override fun onOrientation(orientation: Int) {
        if (isAutoRotateEnabled()) {
            val current = resources.configuration.orientation
            var handler = handler
            // Types 1 and 2 from OrientationListener line up with Configuration portrait and
            // landscape. For example, a landscape screen (2) with the device held landscape (2)
            // schedules the release, while a portrait reading on a landscape screen does nothing.
            if (current == orientation && handler != null) {
                handler.sendEmptyMessageDelayed(delayMessageId,
                    500) // 延迟解绑传感器
            }
        }
    }

    /// 是否自动旋转
    fun isAutoRotateEnabled(): Boolean {
        try {
            val rotation =
                Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION)
            // A value of 1 means auto-rotate is on; a missing setting counts as off.
            return rotation == 1
        } catch (e: Settings.SettingNotFoundException) {
        }
        return false
    }

    // 释放方向
    fun releaseOrientation() {
        // Without an observer nothing is registered, so a second call returns without touching any
        // state.
        val rotationObserver = rotationObserver ?: return
        rotationObserver.listener = null
        orientationListener?.callback = null
        orientationListener?.disable()
        rotationObserver.unregister()
        // Dropping the pending message stops a queued release from resetting the orientation after
        // the listeners are gone.
        handler?.removeMessages(delayMessageId)
        this.handler = null
        this.rotationObserver = null
    }

    // 初始化方向
    private fun initOrientation() {
        var rotationObserver = rotationObserver
        if (rotationObserver == null) {
            val looper = getMainLooper()
            // Uses the main looper, so setRequestedOrientation and the observer's onChange run on
            // the UI thread.
            handler = object : Handler(looper) {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    if (msg.what == delayMessageId) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) //恢复方向
                        // Once released, the sensor stays off until updateOrientation enables it
                        // again.
                        orientationListener?.disable()
                    }
                }
            }
            this.rotationObserver =
                RotationObserver(handler, getContentResolver()).also { rotationObserver = it }
            orientationListener = OrientationListener(this, SensorManager.SENSOR_DELAY_NORMAL)
            rotationObserver?.listener = this
            orientationListener?.callback = this
            rotationObserver?.register()
        }
    }

    // 设置方向
    fun setOrientation(orientation: Int) {
        setRequestedOrientation(orientation)
    }

    // 更新方向
    fun updateOrientation() {
        releaseOrientation()
        initOrientation()
        if (isAutoRotateEnabled()) {
            val handler = handler
            if (handler != null) {
                handler.postDelayed(Runnable {
                    // 重置并启用监听器
                    orientationListener?.resetLastOrientation()
                    try {
                        orientationListener?.enable()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, 500L)
            }
        } else {
            orientationListener?.disable()
        }
    }
}
