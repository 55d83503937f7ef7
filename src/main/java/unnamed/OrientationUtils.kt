/*
 * Any orientation except landscape counts as portrait, including undefined or square. A null
 * context reads the system resources.
 */
package unnamed

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

object OrientationUtils {
    fun isPortrait(context: Context?): Boolean =
        (context?.resources ?: Resources.getSystem()).configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
}
