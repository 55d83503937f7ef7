package unnamed

import android.view.View
import android.view.ViewGroup

object ViewTreeUtils {
    /** The direct children, in order. */
    fun children(group: ViewGroup): Sequence<View> = (0 until group.childCount).asSequence().map(group::getChildAt)
}
