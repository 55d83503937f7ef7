/*
 * Decides whether the device is a tablet from the top activity's resources. A large or bigger
 * screen layout counts as a tablet; otherwise the physical diagonal must reach 7 inches.
 */
package unnamed

import android.content.Context
import android.content.res.Configuration
import kotlin.math.pow
import kotlin.math.sqrt

object TabletDetector {
    fun isTablet(): Boolean {
        val context = ActivityStackTracker.instance.getTopActivity(true) ?: return false
        val resources = context.resources ?: return false
        if ((resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true
        }

        val metrics = resources.displayMetrics
        if (metrics != null) {
            val widthInches = metrics.widthPixels / metrics.xdpi
            val heightInches = metrics.heightPixels / metrics.ydpi
            // Example: 1200 by 1920 pixels at 240 dpi gives 5 by 8 inches and a diagonal of about
            // 9.43, so the result is true.
            val diagonalInches = sqrt(widthInches.toDouble().pow(2.0) + heightInches.toDouble().pow(2.0))
            if (diagonalInches >= 7.0) {
                return true
            }
        }

        return false
    }

    fun isSmallestWidthAtLeast600(context: Context): Boolean {
        return ScreenUtils.smallestWidth(context) >= 600
    }
}
