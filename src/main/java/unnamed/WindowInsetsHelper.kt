package unnamed

import android.graphics.Color
import android.view.Window
import android.view.WindowManager

/** Window bar settings shared by the pages and dialogs. */
object WindowInsetsHelper {
    fun setStatusBarColor(window: Window, color: Int = Color.TRANSPARENT) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }

    fun setTransparentStatusBar(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        setStatusBarColor(window, Color.TRANSPARENT)
    }
}
