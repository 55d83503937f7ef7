/*
 * Reads the safe-area inset in pixels that a DisplayCutout reports for each of the four screen
 * edges.
 */
package unnamed

import android.view.DisplayCutout

internal object DisplayCutoutInsets {
    fun leftInset(displayCutout: DisplayCutout) = displayCutout.safeInsetLeft
    fun rightInset(displayCutout: DisplayCutout) = displayCutout.safeInsetRight
    fun topInset(displayCutout: DisplayCutout) = displayCutout.safeInsetTop
    fun bottomInset(displayCutout: DisplayCutout) = displayCutout.safeInsetBottom
}
