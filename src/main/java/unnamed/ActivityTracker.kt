package unnamed

import java.lang.ref.WeakReference

object ActivityTracker {
    interface TrackedActivity {
        fun releaseEngine()
        fun takeEngine()
        fun close()
        fun getUuid(): String
    }

    fun registerActivity(uuid: String, activity: TrackedActivity) {
        // A weak reference, so registration does not keep the activity alive; a second register
        // with the same uuid replaces the first.
        activityMap[uuid] = WeakReference(activity)
    }


    private var currentActivity: WeakReference<TrackedActivity>? = null
    private var activityMap = LinkedHashMap<String, WeakReference<TrackedActivity>>()


    fun setCurrentActivity(activity: TrackedActivity) {
        currentActivity = WeakReference(activity)
    }

    fun clearActivities() = activityMap.clear()

    /**
     * Returns the last registered activity, or null when none is registered or it was collected.
     */
    fun getLastActivity(): TrackedActivity? = runCatching {
        activityMap.values.last().get()
    }.getOrNull()


    fun closeActivity(uuid: String? = null) {
        // Without a uuid the first registered activity is closed
        val closeUuid = uuid ?: activityMap.keys.runCatching { first() }.getOrNull() ?: return
        activityMap[closeUuid].takeIf { it?.get() != currentActivity?.get() }?.also {
            // The page stays tracked until it has let go of the engine (unregisterActivity).
            it.get()?.close()
        }
    }

    fun unregisterActivity(uuid: String) = activityMap.remove(uuid)
}
