/*
 * Keeps the app's activities in creation order through lifecycle callbacks, counts started
 * activities to detect switches between foreground and background, and notifies registered
 * listeners of those switches and of each destroyed activity. The callbacks change the shared
 * list, counter and launcher map that getTopActivity and finishOtherActivities read. Nothing is
 * recorded until registerLifecycle runs on the shared instance.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

class ActivityStackTracker private constructor() {
    /**
     * Weak references let finished activities be garbage-collected; the last entry counts as the
     * top.
     */
    val activities = ArrayList<WeakReference<Activity>>() // 记录当前APP存在的Activity堆栈
    private val activityResults = HashMap<String, ActivityResultLauncher<*>>() // 所有存在的Activity的startActivityForResult
    private var startedCount = 0
    /**
     * Starts true, so the first started activity raises no foreground event.
     */
    var inForeground = true // APP是否处于前台
    private val listeners: MutableList<ActivityListener> = ArrayList() // 监听Activity变化回调
    val resultCallback = ActivityResultCallback<ActivityResult> { result -> this.handleResult(result) }

    // Results are received but not used.
    private fun handleResult(result: ActivityResult) {
    }

    inner class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity is AppCompatActivity) {
                // Keyed by class name, so another instance of the same class replaces the earlier
                // launcher.
                activityResults[activity.javaClass.name] =
                    activity.registerForActivityResult(
                        ActivityResultContracts.StartActivityForResult(), resultCallback
                    )
            }
            activities.add(WeakReference<Activity>(activity))
        }

        override fun onActivityStarted(activity: Activity) {
            // Example: two started activities give 2; stopping one leaves 1 and the app stays
            // foreground, while stopping the other reaches 0 and reports background once.
            startedCount++
            if (!inForeground && startedCount > 0) {
                inForeground = true
                notifyForeground(true)
            }
        }

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {
            startedCount--
            if (startedCount <= 0 && inForeground) {
                inForeground = false
                notifyForeground(false)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            val it = activities.iterator()
            while (it.hasNext()) {
                val reference = it.next()
                // Only the first entry whose referent equals the destroyed activity is removed,
                // and the break stops iteration right after that removal.
                if (reference.get() == activity) {
                    activities.remove(reference)
                    break
                }
            }
            activityResults.remove(activity.javaClass.name)
            // Listeners receive the destroyed activity rather than the new top, and emptiness is
            // checked after its removal.
            notifyStackChanged(activities.isEmpty(), activity)
        }
    }


    /**
     * With clearInvalid, a cleared, finishing or destroyed top is dropped and the call repeats, so
     * stack A, B with B finishing removes B and returns A; without it the result may be null or
     * finishing.
     */
    fun getTopActivity(clearInvalid: Boolean): Activity? {
        if (activities.size <= 0) return null
        val weakReference = activities[activities.size - 1]
        val topActivity = weakReference.get()
        if (clearInvalid && (topActivity == null || topActivity.isFinishing || topActivity.isDestroyed())) {
            activities.remove(weakReference)
            return getTopActivity(true)
        }
        return topActivity
    }

    /**
     * Compares exact classes, so subclasses of cls are finished too, and a null cls finishes every
     * live activity.
     */
    fun finishOtherActivities(cls: Class<out Any>?) {
        for (reference in activities) {
            val activity: Activity? = reference.get()
            if (activity?.javaClass != cls && activity != null) {
                activity.finish()
            }
        }
    }

    fun addListener(listener: ActivityListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    /**
     * Each call registers another callbacks object, so events are handled once per registration.
     */
    fun registerLifecycle(application: Application) =
        application.registerActivityLifecycleCallbacks(LifecycleCallbacks())

    private fun notifyStackChanged(isEmptyStack: Boolean, topAc: Activity) {
        for (listener in listeners) {
            listener.onStackChanged(isEmptyStack, topAc)
        }
    }

    private fun notifyForeground(isForeground: Boolean) {
        for (listener in listeners) {
            listener.onForegroundChanged(isForeground)
        }
    }

    interface ActivityListener {
        fun onStackChanged(isEmptyStack: Boolean, topAc: Activity) {}
        fun onForegroundChanged(isForeground: Boolean)
    }

    companion object {
        /**
         * Created on first access under a lock and shared by all callers.
         */
        val instance: ActivityStackTracker by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ActivityStackTracker() }
    }
}
