/*
 * Drives screen recording from the main thread. initialize reads the "replay_report" config entry
 * to decide enabled, registers with ReplayRegistry and creates a SessionHub. startRecording
 * derives an even capture size from the display bounds, density and sizeScale, then builds a
 * ScreenRecorder on its own daemon executor and posts captureTask, which calls captureFrame and
 * reposts itself. Frames return through frameCallback, which pairs each bitmap with a view
 * hierarchy snapshot on the main thread and hands both to screenshotSink. Every control method
 * initializes lazily and returns early when disabled, and trackedViews, guarded by LOCK, decides
 * which root view the recorder follows.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import java.io.Closeable
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor is private, so instances come only from getOrCreate.
 */
internal class ReplayManager private
constructor(val sessionOptions: SessionOptions) :
    ReplayHooks, ActivityLifecycleListener, Closeable {

    // initialized becomes true only at the end of initialize; enabled stays false unless the
    // config entry is an enabled ReplayReportConfig.
    private var initialized = false
    private var enabled = false

    private var config: RecordConfig? = null
    private var recorder: ScreenRecorder? = null
    private val screenshotSink = ScreenshotSink(sessionOptions)

    private var sessionHub: SessionHub? = null

    private val frameCallback: FrameCallback =
        object : FrameCallback {
            // The bitmap is recycled only after submit inside the posted block, so the sink sees
            // it before it is freed.
            override fun onFrame(bitmap: Bitmap, recycle: Boolean) {
                MainThread.post {
                    ReplayLogger.verbose(TAG, "onScreenshotRecorded, w: ${bitmap.width}, h: ${bitmap.height}")
                    val viewHierarchy = ViewHierarchy.capture()
                    screenshotSink.submit(bitmap, System.currentTimeMillis(), viewHierarchy)
                    if (recycle) {
                        bitmap.recycle()
                    }
                }
            }
        }

    fun initialize() {
        if (initialized) {
            return
        }

        // A missing or differently typed entry leaves enabled false, which makes start, stop,
        // pause, resume and close log a warning and do nothing.
        val entry = ConfigCenter.get().getEntry("replay_report")
        if (entry is ReplayReportConfig && entry.isReplayReportEnabled()) {
            enabled = true
        }

        ReplayRegistry.register(this)

        // The hub is created only once, even if initialize runs again.
        if (sessionHub == null) {
            sessionHub = SessionHub.create()
        }
        initialized = true
    }

    fun startRecording() {
        if (!initialized) {
            initialize()
        }

        if (!enabled) {
            ReplayLogger.warn(TAG, "start: not enabled")
            return
        }

        // getAndSet turns a second start into a no-op until stopRecording clears the flag.
        if (recording.getAndSet(true)) {
            return
        }

        val context: Context = ContextUtil.getGlobalContext()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // On API 30+ the current window bounds are used; older versions use the real display size.
        val displayBounds: Rect =
            if (SdkVersionChecks.sdkAtLeast30()) {
                windowManager.getCurrentWindowMetrics().getBounds()
            } else {
                val displaySize = Point()
                windowManager.getDefaultDisplay().getRealSize(displaySize)
                Rect(0, 0, displaySize.x, displaySize.y)
            }

        // Pixels are converted to dp and scaled. For example, a display 2400 px tall at density
        // 2.75 with sizeScale 0.5 gives 2400/2.75*0.5 ≈ 436.4 before MathUtil.round and makeEven.
        var height =
            RecordConfig.makeEven(
                MathUtil.round(
                    displayBounds.height().toFloat() /
                        context.getResources().getDisplayMetrics().density *
                        sessionOptions.captureConfig.sizeScale,
                ),
            )

        var width =
            RecordConfig.makeEven(
                MathUtil.round(
                    displayBounds.width().toFloat() /
                        context.getResources().getDisplayMetrics().density *
                        sessionOptions.captureConfig.sizeScale,
                ),
            )

        // Height goes in first and comes back as first, so the two values keep their roles.
        val targetSize: Pair<Int, Int> = PairBuilder.of(height, width)
        height = targetSize.first
        width = targetSize.second

        // sizeX and sizeY map capture size to display pixels, e.g. 436/2400 ≈ 0.18.
        config =
            RecordConfig(
                width = width,
                height = height,
                sizeX = width.toFloat() / displayBounds.width(),
                sizeY = height.toFloat() / displayBounds.height(),
                frameRate = sessionOptions.frameRate,
                bitRate = sessionOptions.captureConfig.bitRate,
            )

        // Each start creates a fresh executor for the new recorder.
        val executors = Executors.newSingleThreadScheduledExecutor(RecorderThreadFactory())
        recorder =
            ScreenRecorder(
                config!!,
                sessionOptions,
                frameBuffer,
                executors,
                frameCallback,
            )

        // Removing before posting keeps a single capture loop pending; the first frame waits 100
        // ms.
        MainThread.removeCallbacks(captureTask)
        MainThread.postDelayed(captureTask, 100L)

        // The contains check prevents registering this manager twice across repeated starts.
        if (sessionHub != null && !sessionHub!!.listeners.contains(this)) {
            sessionHub?.listeners?.add(this)
        }

        // When the registry disallows the context, the recorder starts paused while captureTask is
        // still scheduled.
        if (!ReplayRegistry.instance.isAllowed(ContextUtil.getGlobalContext())) {
            recorder?.pause()
        }
    }

    fun stopRecording() {
        if (!initialized) {
            initialize()
        }

        if (!enabled) {
            ReplayLogger.warn(TAG, "stop: not enabled")
            return
        }

        // Every tracked view is detached under LOCK before the recorder stops; a cleared reference
        // is passed as null.
        LOCK.acquire().use {
            for (viewRef in trackedViews) {
                recorder?.removeView(viewRef.get())
            }
            trackedViews.clear()
        }

        // Clearing recorder and the flag lets a later startRecording build everything again.
        recorder?.stop()
        recorder = null
        recording.set(false)

        MainThread.removeCallbacks(captureTask)
    }

    fun pauseRecording() {
        if (!initialized) {
            initialize()
        }

        if (!enabled) {
            ReplayLogger.warn(TAG, "pause: not enabled")
            return
        }

        recorder?.pause()

        // Pausing cancels the capture loop; resumeRecording reposts it after 100 ms.
        MainThread.removeCallbacks(captureTask)
    }

    fun resumeRecording() {
        if (!initialized) {
            initialize()
        }

        if (!enabled) {
            ReplayLogger.warn(TAG, "resume: not enabled")
            return
        }

        recorder?.resume()

        MainThread.removeCallbacks(captureTask)
        MainThread.postDelayed(
            captureTask,
            100L,
        )
    }

    // Lifecycle resume and pause map directly onto resuming and pausing the recorder.
    override fun onResume() {
        resumeRecording()
    }

    override fun onPause() {
        pauseRecording()
    }

    override fun onActivityCreated(activity: Activity) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun close() {
        if (!initialized) {
            initialize()
        }

        if (!enabled) {
            ReplayLogger.warn(TAG, "close: not enabled")
        } else {
            // The listener is removed before stopping; reading capturer here creates it through
            // lazy if it was never used.
            if (sessionHub != null && sessionHub!!.listeners.contains(this)) {
                sessionHub?.listeners?.remove(this)
            }
            stopRecording()
            capturer.shutdownGracefully()
            MainThread.removeCallbacks(captureTask)
        }
    }

    // Tracking stores a weak reference and hands the root to the recorder. Untracking removes the
    // root, drops every reference to it, then re-adds the newest remaining live view; e.g. after
    // tracking A then B, untracking B adds A again.
    override fun onViewTracked(root: View, track: Boolean) {
        LOCK.acquire().use {
            if (track) {
                trackedViews.add(WeakReference<View>(root))

                // begin track
                recorder?.addView(root)
            } else {
                // stop tracking the root
                recorder?.removeView(root)

                // end track
                trackedViews.removeAll { it.get() == root }

                // switch to the newest remaining view
                val viewToTraceRef = trackedViews.lastOrNull()
                val viewToTrace = viewToTraceRef?.get()

                if (viewToTrace != null && root != viewToTrace) {
                    recorder?.addView(viewToTrace)
                }
            }
        }
    }

    // Built on first access by CapturerFactory, with the same thread factory as the recorder
    // executor.
    private val capturer: ScheduledExecutorService by lazy { CapturerFactory() }

    // Runs on the main thread. The delay is integer ms: a frameRate of 30 gives 33 ms, and a null
    // config gives 1000 ms.
    private val captureTask: Runnable = object : Runnable {
        override fun run() {
            recorder?.captureFrame()
            MainThread.postDelayed(this, 1000L / (config?.frameRate ?: 1))
        }
    }

    // Passed to every ScreenRecorder built in startRecording.
    private val frameBuffer = MainThreadPoster()

    // region companion
    companion object {
        private const val TAG = "BuglyReplayManager"

        @Volatile
        private var instance: ReplayManager? = null
        // Double-checked locking on the volatile field; after the first call, the options of later
        // calls are ignored.
        fun getOrCreate(options: SessionOptions): ReplayManager {
            if (instance != null) {
                return instance!!
            }
            synchronized(this) {
                if (instance == null) {
                    instance = ReplayManager(options)
                }
                return instance!!
            }
        }
    }
    // endregion

    private val recording: AtomicBoolean = AtomicBoolean(false)
    // Weak references let tracked roots be collected; the list is read and changed only under
    // LOCK.
    private val trackedViews: MutableList<WeakReference<View>> = mutableListOf<WeakReference<View>>()
    private val LOCK: Lock = Lock()

    // Threads are daemons, so they never keep the process alive.
    class RecorderThreadFactory : ThreadFactory {
        override fun newThread(r: Runnable): Thread {
            // The counter belongs to each factory instance and starts at 0, so names restart for
            // every new factory.
            val thread: Thread = Thread(r, "BuglyWindowRecorder-" + threadCount++)
            thread.isDaemon = true
            return thread
        }

        var threadCount: Int = 0
    }
}
