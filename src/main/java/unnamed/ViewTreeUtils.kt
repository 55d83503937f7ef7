package unnamed

import android.view.View
import android.view.ViewGroup

typealias ElementSequence<T> = Sequence<T>

object ViewTreeUtils {
    /** The direct children, in order. */
    fun children(group: ViewGroup): ElementSequence<View> = (0 until group.childCount).asSequence().map(group::getChildAt)
}
