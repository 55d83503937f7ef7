package unnamed

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

/** dp to whole pixels, with the system's metrics when there is no context. */
object DpConverter {
    fun dpToPx(context: Context?, dp: Float): Int {
        val metrics = (context?.resources ?: Resources.getSystem()).displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).toInt()
    }
}

fun Context?.dpToPx(dp: Float): Int = DpConverter.dpToPx(this, dp)
