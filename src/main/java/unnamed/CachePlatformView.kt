/*
 * Wraps a CacheView as a Flutter platform view. Creation params, or an empty map when they are
 * null, are applied at once, later updates pass straight through, and dispose only runs the
 * supplied callback.
 */
package unnamed

import android.content.Context
import android.view.View
import io.flutter.plugin.platform.PlatformView

class CachePlatformView constructor(
    context: Context,
    params: Map<String, Any?>?,
    private val onDispose: () -> Unit
) : PlatformView {

    private val cacheView = CacheView(context)

    init {
        cacheView.updateParams(params ?: emptyMap())
    }

    fun updateParams(params: Map<String, Any?>) {
        cacheView.updateParams(params)
    }

    override fun getView(): View = cacheView

    override fun dispose() {
        onDispose()
    }
}
