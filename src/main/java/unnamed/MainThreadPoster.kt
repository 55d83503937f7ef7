/*
 * Queues Kotlin lambdas onto a Handler bound to the given looper, the main looper by default.
 */
package unnamed

import android.os.Handler
import android.os.Looper

class MainThreadPoster(
    looper: Looper = Looper.getMainLooper(),
) {
    val handler = Handler(looper)

    fun post(runnable: () -> Unit) {
        handler.post(InvokeRunnable(runnable))
    }
}
