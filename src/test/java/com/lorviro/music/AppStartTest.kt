/*
 * Robolectric tests of app startup. They launch the manifest's launcher activity and check that it
 * runs on the engine held by EngineCache and registered as "trim". They also check how
 * EngineFlutterActivity_v2 pages take that engine and hand it back. The other test classes reuse
 * the companion's startLauncher and openPage. Each test starts from an empty ActivityTracker, so
 * pages from earlier tests stay out of the stack.
 */
package com.lorviro.music

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.lorviro.trim_common_plugin.engine.EngineFlutterActivity_v2
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngineCache
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import unnamed.ActivityTracker
import unnamed.ActivityStackTracker
import unnamed.EngineCache

/** The start: `mvn -B test -Dtest=AppStartTest` prints what started. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun clearPages() = ActivityTracker.clearActivities()

    @Test
    fun appStartsFromTheLauncherToMainActivityOnTheCachedEngine() {
        val main = startLauncher()
        val engine = EngineCache.get()
        assertNotNull(engine)
        assertSame(engine, FlutterEngineCache.getInstance().get("trim"))
        assertSame(engine, (main as FlutterActivity).flutterEngine)
        assertSame(main, ActivityStackTracker.instance.getTopActivity(true))
        // Prints instead of asserting, so the output shows the launched class and every channel
        // the engine has registered.
        println("Started ${main.javaClass.name} on engine ${engine!!} (Dart running: ${engine.dartExecutor.isExecutingDart})")
        engine.dartExecutor.channels.forEach { println("  channel $it") }
    }

    @Test
    fun enginePageForAModuleTakesTheSharedEngine() {
        startLauncher()
        val page = openPage("m").get()
        assertSame(EngineCache.get(), page.flutterEngine)
        assertSame(page, EngineCache.get()!!.attachedActivity)
        assertSame(page, ActivityTracker.getLastActivity())
    }

    @Test
    fun closingTheTopOfThreePagesHandsTheEngineToThePageBelow() {
        startLauncher()
        val middle = openPage("a").get()
        val top = openPage("b")
        assertSame(top.get(), EngineCache.get()!!.attachedActivity)

        // The tracker is told of the close before the lifecycle calls. After destroy, the engine
        // is expected to be attached to the middle page.
        ActivityTracker.closeActivity(top.get().getUuid())
        top.pause().stop().destroy()
        assertSame(middle, EngineCache.get()!!.attachedActivity)
    }

    @Test
    fun forcedOrientationIsReleasedOnceTheDeviceMatchesIt() {
        val main = startLauncher() as MainActivity
        // Auto-rotation is turned on in system settings and read by updateOrientation before
        // portrait is forced.
        Settings.System.putInt(main.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        main.updateOrientation()
        main.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)

        // This reports the configuration's current orientation. After 500 ms of main looper time
        // the forced portrait is expected to drop to UNSPECIFIED.
        main.onOrientation(main.resources.configuration.orientation)
        shadowOf(main.mainLooper).idleFor(Duration.ofMillis(500))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.requestedOrientation)
    }

    companion object {
        /** Starts the manifest's launcher activity, as the system would. */
        fun startLauncher(): Activity {
            val context = RuntimeEnvironment.getApplication()
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
            // resolveActivity with flags 0 finds this package's launcher entry, and !! fails the
            // test if the manifest has none.
            val info = context.packageManager.resolveActivity(launch, 0)!!.activityInfo
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<Activity>
            // setClassName makes the intent explicit. setup drives create, start, postCreate,
            // resume and visible.
            return Robolectric.buildActivity(type, launch.setClassName(context, info.name)).setup().get()
        }

        fun openPage(moduleName: String): ActivityController<EngineFlutterActivity_v2> {
            val intent = Intent(RuntimeEnvironment.getApplication(), EngineFlutterActivity_v2::class.java)
                .putExtra("moduleName", moduleName)
            return Robolectric.buildActivity(EngineFlutterActivity_v2::class.java, intent).setup()
        }
    }
}
