package unnamed

import android.content.Context
import android.view.View

/** The cache platform view's view: it holds the params that Dart last gave it. */
class CacheView(context: Context) : View(context) {
    var params: Map<String, Any?> = emptyMap()
        private set

    fun updateParams(params: Map<String, Any?>) {
        this.params = params
    }
}
