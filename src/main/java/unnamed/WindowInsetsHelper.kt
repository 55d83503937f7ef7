/*
 * Helpers that change an Android Window's system bars and focus flag, or read bar heights from
 * system dimension resources. Both colour setters first add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
 * which the window needs before it paints bar colours. setTransparentStatusBar also clears
 * FLAG_TRANSLUCENT_STATUS before setting a transparent colour.
 */
package unnamed

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager

/** Window bar settings shared by the pages and dialogs. */
object WindowInsetsHelper {
    fun setStatusBarColor(window: Window, color: Int = Color.TRANSPARENT) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }

    fun setNavigationBarColor(window: Window, color: Int = Color.TRANSPARENT) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.navigationBarColor = color
    }

    fun setTransparentStatusBar(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        setStatusBarColor(window, Color.TRANSPARENT)
    }

    fun getStatusBarHeight(activity: Activity): Int = ScreenUtils.systemDimension(activity.resources, "status_bar_height")

    fun getNavigationBarHeight(activity: Activity): Int = ScreenUtils.systemDimension(activity.resources, "navigation_bar_height")

    /**
     * FLAG_NOT_FOCUSABLE keeps the window from taking input focus, and clearNotFocusable removes
     * it again.
     */
    fun setNotFocusable(window: Window) = window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

    fun clearNotFocusable(window: Window) = window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

    @Suppress("DEPRECATION")
    fun enableImmersiveMode(window: Window) {
        // The assignment replaces any earlier systemUiVisibility flags instead of adding to them.
        // The sticky immersive flag lets bars that were swiped in hide again.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
