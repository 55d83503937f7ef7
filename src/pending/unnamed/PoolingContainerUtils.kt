/*
 * Calls release on a listener holder kept in a view tag, for each view in a tree or for a group's
 * children, and sets a boolean tag that marks a view as a pooling container. Holders are made on
 * first use, so every view reached has one.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.customview.poolingcontainer.R

object PoolingContainerUtils {
    @JvmField
    val poolingListenerHolderTagId: Int = R.id.pooling_container_listener_holder_tag

    @JvmField
    val isPoolingContainerTagId: Int = R.id.is_pooling_container_tag

    @JvmStatic
    fun releaseViewTree(view: View) {
        // Each view yielded by descendants is released.
        for (child in view.descendants) {
            child.getPoolingListenerHolder().release()
        }
    }

    @JvmStatic
    fun releaseChildViews(group: ViewGroup) {
        for (child in group.childViews) {
            child.getPoolingListenerHolder().release()
        }
    }

    @JvmStatic
    fun setPoolingContainerFlag(
        view: View,
        isPoolingContainer: Boolean,
    ) {
        view.setTag(isPoolingContainerTagId, isPoolingContainer)
    }

    private fun View.getPoolingListenerHolder(): PoolingContainerListenerHolder {
        val tagId = poolingListenerHolderTagId
        // The first call stores a new holder in the view's tag; later calls return that same
        // holder.
        val existingHolder = this.getTag(tagId) as PoolingContainerListenerHolder?
        if (existingHolder != null) return existingHolder
        val newHolder = PoolingContainerListenerHolder()
        this.setTag(tagId, newHolder)
        return newHolder
    }
}
