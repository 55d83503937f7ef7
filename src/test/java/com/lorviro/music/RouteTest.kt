/*
 * Robolectric tests of page routing between activities and a faked Dart side, which exchange
 * pigeon messages encoded with RouteMessageCodec. Before each test the launcher starts, and
 * FakeDart answers pushFlutterRoute with "picked" and popFlutterRoute with null, recording every
 * push and pop. The tests check that opening a page pushes its route and that pop and popAll
 * finish pages. They also check that back presses go to Dart while an overlay blocks the pop
 * gesture, and that closing the top page in lifecycle order returns the engine.
 */
package com.lorviro.music

import android.app.Activity
import android.content.Intent
import com.lorviro.trim_common_plugin.engine.EngineFlutterActivity
import com.lorviro.trim_common_plugin.engine.EngineFlutterActivity_v2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.ActivityTracker
import unnamed.EngineCache
import unnamed.PlatformRouteSettings
import unnamed.PlatformRouteType
import unnamed.RouteMessageCodec

@RunWith(RobolectricTestRunner::class)
class RouteTest {
    private lateinit var main: Activity
    private lateinit var dart: FakeDart
    private val router = "dev.flutter.pigeon.trim_common_plugin.PlatformFlutterRouter"
    private val listener = "dev.flutter.pigeon.trim_common_plugin.RouteListener"

    @Before
    fun start() {
        ActivityTracker.clearActivities()
        main = AppStartTest.startLauncher()
        dart = FakeDart()
        dart.answer("$router.pushFlutterRoute", RouteMessageCodec) { listOf("picked") }
        dart.answer("$router.popFlutterRoute", RouteMessageCodec) { listOf(null) }
    }

    /**
     * The varargs become the message list, so route("popAll") sends an empty list. The reply must
     * be a list holding one null.
     */
    private fun route(method: String, vararg args: Any?) =
        assertEquals(listOf(null), dart.send("$listener.$method", args.toList(), RouteMessageCodec))

    @Test
    fun aPushedRouteAnsweredByDartBecomesThePageResult() {
        val page = AppStartTest.openPage("albums").get()
        val pushed = PlatformRouteSettings(PlatformRouteType.BINDING_FLUTTER, page.getUuid(), "albums", null, null)
        assertEquals(listOf(listOf(pushed)), dart.received["$router.pushFlutterRoute"])
        // Dart's "picked" answer to the push is expected as the page's RESULT_OK result under
        // flutter_result.
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertEquals("picked", shadowOf(page).resultIntent.getSerializableExtra("flutter_result"))
    }

    @Test
    fun popClosesThatPageAndPopAllLeavesOnlyMainActivity() {
        val first = AppStartTest.openPage("a").get()
        val second = AppStartTest.openPage("b").get()
        route("pop", PlatformRouteSettings(uuid = second.getUuid()))
        assertTrue(second.isFinishing)
        assertFalse(first.isFinishing)

        val third = AppStartTest.openPage("c").get()
        ActivityTracker.setCurrentActivity(third)
        // Now that third is the current activity, a pop naming it is expected to leave it open,
        // unlike the earlier pop of second.
        route("pop", PlatformRouteSettings(uuid = third.getUuid()))
        assertFalse(third.isFinishing)
        route("popAll")
        // popAll is expected to finish every engine page while the launcher activity stays.
        assertTrue(first.isFinishing && third.isFinishing)
        assertFalse(main.isFinishing)
    }

    @Test
    fun backSendsThePopToFlutterWhileAnOverlayShowsElseClosesThePage() {
        val page = AppStartTest.openPage("player").get()
        route("didShowRoute", PlatformRouteSettings(PlatformRouteType.BINDING_FLUTTER, page.getUuid()))
        // With preventPopGesture true, the next back press is expected to reach Dart as
        // popFlutterRoute carrying the page's uuid, not to finish the page.
        route("didChangeOverlayFlag", PlatformRouteSettings(preventPopGesture = true))
        page.onBackPressed()
        assertEquals(listOf(listOf(page.getUuid())), dart.received["$router.popFlutterRoute"])
        assertFalse(page.isFinishing)

        route("didChangeOverlayFlag", PlatformRouteSettings(preventPopGesture = false))
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    /** Opens two pages of one kind, closes the top by Dart's pop and drives Android's order. */
    private fun <T> closeTheTopInAndroidsOrder(kind: Class<T>) where T : Activity, T : ActivityTracker.TrackedActivity {
        // Builds either activity class the same way, with a moduleName extra.
        fun open(name: String) = Robolectric.buildActivity(kind, Intent(main, kind).putExtra("moduleName", name)).setup()
        val first = open("a")
        // first pauses before second is created and stops after it.
        first.pause()
        val second = open("b")
        first.stop()
        route("pop", PlatformRouteSettings(uuid = second.get().getUuid()))
        // The top pauses, the page below restarts and resumes, and only then the top goes.
        second.pause()
        first.restart().resume()
        second.stop().destroy()

        assertSame(first.get(), EngineCache.get()!!.attachedActivity)
        assertSame(first.get(), ActivityTracker.getLastActivity())
        assertEquals("picked", shadowOf(first.get()).resultIntent.getSerializableExtra("flutter_result"))
        // Each recorded push is a list whose first item is the PlatformRouteSettings. Comparing
        // only the uuids expects exactly one push per page: first, then second.
        val pushed = dart.received["$router.pushFlutterRoute"]!!.map { ((it as List<*>)[0] as PlatformRouteSettings).uuid }
        assertEquals(listOf(first.get().getUuid(), second.get().getUuid()), pushed)
        assertEquals(listOf(listOf(second.get().getUuid())), dart.received["$router.popFlutterRoute"])
    }

    @Test
    fun closingTheTopPageHandsTheEngineBackAndPushesEachRouteOnce() = closeTheTopInAndroidsOrder(EngineFlutterActivity_v2::class.java)

    @Test
    fun closingTheTopOlderEnginePageHandsTheEngineBack() = closeTheTopInAndroidsOrder(EngineFlutterActivity::class.java)
}
