package unnamed

import android.content.Context
import android.content.res.Resources

/** Screen sizes: pixels, the status bar, and the smallest width in dp. */
object ScreenUtils {
    /** `[width, height]` in pixels. */
    fun getScreenSize(context: Context?): IntArray {
        val metrics = (context?.resources ?: Resources.getSystem()).displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    fun getStatusBarHeight(): Int = systemDimension(Resources.getSystem(), "status_bar_height")

    fun smallestWidth(context: Context): Int = context.resources.configuration.smallestScreenWidthDp

    internal fun systemDimension(resources: Resources, name: String): Int {
        val id = resources.getIdentifier(name, "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
