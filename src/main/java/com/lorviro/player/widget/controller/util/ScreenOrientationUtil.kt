/*
 * Turns raw sensor degrees from an OrientationEventListener into four fixed angles, and reports a
 * change only when the display's current rotation agrees with the sensed band. The listener is
 * built and enabled during construction, so callbacks passed to setOnListener get events from that
 * point on. unRegister clears both callbacks and disables the listener. currentAngle keeps the
 * last reported angle, so repeated readings in the same band stay silent. Readings outside the
 * four bands leave all state unchanged.
 */
package com.lorviro.player.widget.controller.util

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager

/**
 * 该工具类用于快速监听、响应屏幕角度变化
 *
 */
class ScreenOrientationUtil(private val context: Context) {

    private var mOrientationEventListener: OrientationEventListener? = null

    /**
     * onAngleChanged receives one of the ORIENTATION_ANGLE_* values. onDirectionChanged receives
     * ORIENTATION_PORTRAIT for 0 and 180, and ORIENTATION_LANDSCAPE for 90 and 270.
     */
    private var onAngleChanged: ((Int) -> Unit)? = null
    private var onDirectionChanged: ((Int) -> Unit)? = null

    /**
     * Starts at 0, so a device that begins upright fires nothing until it first reports from
     * another band.
     */
    private var currentAngle = ORIENTATION_ANGLE_0

    companion object {
        /**
         * 正常角度（ROTATION_0）
         */
        const val ORIENTATION_ANGLE_0 = 0

        /**
         * 顺时针旋转90°角
         */
        const val ORIENTATION_ANGLE_90 = 90

        /**
         * 逆时针旋转90°角
         */
        const val ORIENTATION_ANGLE_270 = 270

        /**
         * 水平倒置（ROTATION_180）
         */
        const val ORIENTATION_ANGLE_180 = 180

        /**
         * 横屏
         */
        const val ORIENTATION_LANDSCAPE = 2

        /**
         * 竖屏
         */
        const val ORIENTATION_PORTRAIT = 1
    }

    init {
        mOrientationEventListener = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {
                // Upright covers 341–359 and 0–19. The unhandled gaps between bands, such as
                // 20–70, keep a reading near a boundary from flipping the state back and forth.
                if (orientation > 340 || orientation < 20) {
                    if (currentAngle != ORIENTATION_ANGLE_0 && getScreenRotation(this@ScreenOrientationUtil.context) == Surface.ROTATION_0) {
                        currentAngle = ORIENTATION_ANGLE_0

                        onAngleChanged?.invoke(currentAngle)
                        onDirectionChanged?.invoke(ORIENTATION_PORTRAIT)
                    }
                    return
                } else if (orientation >= 71 && orientation < 110) {
                    // Sensor 90 pairs with Surface.ROTATION_270. A reading of 95 with the display
                    // at ROTATION_270 sets the angle to 90 and reports landscape. If the display
                    // is still at ROTATION_0, nothing happens, and a later reading fires once the
                    // display has turned.
                    if (currentAngle != ORIENTATION_ANGLE_90 && getScreenRotation(this@ScreenOrientationUtil.context) == Surface.ROTATION_270) {
                        currentAngle = ORIENTATION_ANGLE_90

                        onAngleChanged?.invoke(currentAngle)
                        onDirectionChanged?.invoke(ORIENTATION_LANDSCAPE)
                    }
                    return
                } else if (orientation >= 161 && orientation < 200) {
                    if (currentAngle != ORIENTATION_ANGLE_180 && getScreenRotation(this@ScreenOrientationUtil.context) == Surface.ROTATION_180) {
                        currentAngle = ORIENTATION_ANGLE_180

                        onAngleChanged?.invoke(currentAngle)
                        onDirectionChanged?.invoke(ORIENTATION_PORTRAIT)
                    }
                    return
                } else if (orientation >= 251 && orientation < 290) {
                    // Sensor readings of 251–289 pair with Surface.ROTATION_90 and report 270 as
                    // landscape.
                    if (currentAngle != ORIENTATION_ANGLE_270 && getScreenRotation(this@ScreenOrientationUtil.context) == Surface.ROTATION_90) {
                        currentAngle = ORIENTATION_ANGLE_270

                        onAngleChanged?.invoke(currentAngle)
                        onDirectionChanged?.invoke(ORIENTATION_LANDSCAPE)
                    }
                    return
                }
            }
        }

        register()
    }

    private fun getScreenRotation(context: Context): Int {
        // Falls back to ROTATION_0 when the default display is null.
        return ((context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay)?.rotation
            ?: Surface.ROTATION_0
    }

    /**
     * 开启监听
     */
    private fun register() {
        mOrientationEventListener?.enable()
    }

    /**
     * 设置监听
     *
     * @param onAngleChanged 角度变化时回调
     * @param onDirectionChanged 横竖屏变化时的回调
     */
    @Suppress("unused")
    fun setOnListener(
        onAngleChanged: ((Int) -> Unit)? = null,
        onDirectionChanged: ((Int) -> Unit)? = null
    ) {
        // Replaces both callbacks together, so an omitted argument clears that callback.
        this.onAngleChanged = onAngleChanged
        this.onDirectionChanged = onDirectionChanged
    }

    /**
     * 关闭监听
     */
    fun unRegister() {
        // register is private and only called from init, so listening again needs a new instance.
        onAngleChanged = null
        onDirectionChanged = null

        mOrientationEventListener?.disable()
    }
}
