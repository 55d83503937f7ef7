/*
 * Turns raw sensor degrees into a coarse type, 1 for portrait and 2 for landscape, and calls the
 * callback only when that type changes. resetLastOrientation forgets the last type so the next
 * reading is reported again.
 */
package com.lorviro.trim_base_plugin.orientation

import android.content.Context
import android.view.OrientationEventListener

class OrientationListener(context: Context?, rate: Int) :
    OrientationEventListener(context, rate) {
    private var lastOrientation = 0

    private var angle = 0

    /**
     * <pre>
     *     0 ：未知
     *     1 ：竖屏
     *     2 ：横屏
     * </pre>
     */
    val orientationType: Int
        get() = when (angle) {
            90, 270 -> 2
            180, 0 -> 1
            else -> 0
        }

    var callback: OrientationCallback? = null

    interface OrientationCallback {
        fun onOrientation(orientation: Int)
    }

    fun resetLastOrientation() {
        lastOrientation = 0
    }

    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return
        }
        // Example: 100° gives angle 90 and type 2; 200° gives 180 and type 1; readings below 45 or
        // above 315 give angle 0 and type 1.
        if (orientation in 45..315) {
            if (orientation in 46 until 135) {
                angle = 90
            } else if (orientation in 136 until 225) {
                angle = 180
            } else if (orientation in 226 until 315) {
                angle = 270
            }
        } else {
            angle = 0
        }
        val currentOrientation = this@OrientationListener.orientationType
        // Repeated readings of the same type are dropped, so the callback fires once per switch
        // between portrait and landscape.
        if (currentOrientation == 0 || currentOrientation == lastOrientation) {
            return
        }
        lastOrientation = currentOrientation
        if (callback != null) {
            callback!!.onOrientation(lastOrientation)
        }
    }
}
