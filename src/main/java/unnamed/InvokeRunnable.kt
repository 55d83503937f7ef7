/*
 * Wraps a no-argument Kotlin function as a Runnable that calls it on every run.
 */
package unnamed

class InvokeRunnable(@JvmField val function: Provider) : Runnable {
    override fun run() {
        function.invoke()
    }
}

typealias Provider = () -> Unit
