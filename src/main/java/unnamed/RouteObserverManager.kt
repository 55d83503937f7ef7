/*
 * Receives Flutter route events as a RouteListener, logs them, acts on pops and shown routes, and
 * passes events on to an optional next observer. Pops close native pages through ActivityTracker.
 * Shown routes and overlay changes are recorded in companion fields shared by all instances.
 * attachTo registers the handler and creates the outgoing channel that popRouteByUuid and
 * pushFlutterRoute use. detachFrom removes the handler and drops that channel only when it belongs
 * to the same messenger.
 */
package unnamed

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger

class RouteObserverManager : RouteListener {


    /**
     * Holds a single next observer; calling setNextObserver again replaces it.
     */
    private var nextObserver: RouteListener? = null


    fun setNextObserver(nextObserver: RouteListener) {
        this.nextObserver = nextObserver
    }

    override fun pop(arg: PlatformRouteSettings?) {
        LogApiChannel.i("路由", "pop routeSettings -->: $arg")
        // A pop without a uuid closes the first registered page, unless that page is the current
        // activity, and the pop is not forwarded. With a uuid, that page is closed and the pop is
        // passed on.
        if (arg?.uuid == null) {
            ActivityTracker.closeActivity()
        } else {
            ActivityTracker.closeActivity(arg.uuid)
            nextObserver?.pop(arg)
        }
    }

    override fun popAll() {
        LogApiChannel.i("路由", "popAll -->")
        nextObserver?.popAll()
    }

    override fun replace(
        oldRouteSettings: PlatformRouteSettings,
        newRouteSettings: Any?
    ) {
        nextObserver?.replace(oldRouteSettings, newRouteSettings)
    }

    override fun push(arg: PlatformRouteSettings) {
        LogApiChannel.i("路由", "push routeSettings -->: $arg")
        nextObserver?.push(arg)
    }

    override fun didShowRoute(arg: PlatformRouteSettings) {
        LogApiChannel.i("路由", "didShowRoute: $arg")
        currentRoute = arg
        nextObserver?.didShowRoute(arg)
    }


    override fun didChangeOverlayFlag(arg: PlatformRouteSettings) {
        // A null preventPopGesture counts as false, so only an explicit true marks an overlay as
        // shown.
        isOverlayShown = arg.preventPopGesture == true
        nextObserver?.didChangeOverlayFlag(arg)
    }

    fun attachTo(messenger: BinaryMessenger) {
        // Only the first messenger creates the channel; later calls keep that one until it
        // detaches.
        if (flutterChannel == null)
            flutterChannel = PigeonRouteChannel(messenger)
        RouteListener.setUp(messenger, this)
    }

    fun detachFrom(messenger: BinaryMessenger) {
        RouteListener.setUp(messenger, null)
        // The next messenger to attach creates the channel again.
        if (flutterChannel?.binaryMessenger === messenger) flutterChannel = null
    }


    companion object {
        /**
         * Synchronized lazy initialisation gives concurrent first readers of instance the same
         * manager.
         */
        private val instanceDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { createInstance() }
        val instance by instanceDelegate

        var flutterChannel: PigeonRouteChannel? = null
            private set

        var isOverlayShown = false
            private set

        var currentRoute: PlatformRouteSettings? = null
            private set

        /**
         * Asks Flutter to pop the route of uuid, as the back key does while an overlay shows. Does
         * nothing when not attached, and the callback is then never called.
         */
        fun popRouteByUuid(uuid: String, callback: (Result<Unit>) -> Unit) {
            flutterChannel?.popFlutterRoute(uuid, callback)
        }


        fun pushFlutterRoute(arg: PlatformRouteSettings, callback: (Result<Any?>) -> Unit) {
            Log.d("devuser", "pushFlutterRoute: $arg")
            // Without an attached channel this does nothing and the callback is never invoked.
            flutterChannel?.pushFlutterRoute(arg, callback)
        }

        private fun createInstance() = RouteObserverManager()
    }
}
