/*
 * Shows an engine-backed dialog fragment on a plain FragmentActivity over the launched
 * FlutterActivity, and checks how the one cached engine moves between them. While the panel shows,
 * the engine is attached to the host activity and the panel's FlutterView, the main view is
 * detached, and the activity tracker lists the panel last. Closing the panel hands all of this
 * back to the main activity. The tests also cover a downward drag that dismisses the panel, a back
 * key left to Flutter while an overlay blocks pop, and a page opened on top that borrows the
 * engine and returns it.
 */
package com.lorviro.trim_common_plugin.engine

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import com.lorviro.music.AppStartTest
import com.welririx.libtrimkit.base.SlideBackLayout
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterView
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import unnamed.RouteObserverManager

@RunWith(RobolectricTestRunner::class)
class EngineFlutterDialogFragmentTest {
    /** A screen's panel, as the app subclasses the dialog. */
    class Panel(context: Context) : EngineFlutterDialogFragment(context)

    private lateinit var main: FlutterActivity
    private lateinit var host: FragmentActivity
    private lateinit var panel: Panel
    private val engine get() = EngineCache.get()!!

    @Before
    fun open() {
        // Clears tracked activities so that getLastActivity reflects only this test's screens.
        ActivityTracker.clearActivities()
        main = AppStartTest.startLauncher() as FlutterActivity
        // Hosts the panel in a separate activity, so that the engine must move away from main.
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        panel = Panel(host)
        panel.show(host.supportFragmentManager, "panel")
        // Lets the fragment transaction and the engine attach run before any test asserts.
        idle()
    }

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun FlutterActivity.view() = findViewById<FlutterView>(FlutterActivity.FLUTTER_VIEW_ID)!!

    /**
     * The panel's FlutterView is the first child of its fragment layout.
     */
    private fun panelView() = panel.mBinding.layoutFragment.getChildAt(0) as FlutterView

    private fun assertPanelHoldsTheEngine() {
        assertSame(host, engine.attachedActivity)
        assertSame(engine, panelView().attachedFlutterEngine)
    }

    @Test
    fun panelShowsTheSharedEngineAndHandsItBackWhenItCloses() {
        assertTrue(panel.dialog!!.isShowing)
        assertPanelHoldsTheEngine()
        assertNull(main.view().attachedFlutterEngine)
        assertSame(panel, ActivityTracker.getLastActivity())

        // Clicking the container closes the panel, as the idle below lets the dismissal finish.
        panel.mBinding.layoutContainer.performClick()
        idle()
        assertNull(panel.dialog)
        assertSame(main, engine.attachedActivity)
        assertSame(engine, main.view().attachedFlutterEngine)
        assertSame(main, ActivityTracker.getLastActivity())
    }

    @Test
    fun dragPastAThirdOfThePanelDismissesIt() {
        // The drag is fed to the SlideBackLayout that wraps the fragment layout.
        val slide = panel.mBinding.layoutFragment.parent as SlideBackLayout
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = slide.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 10f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f)
        // Seven moves step the finger from 10 down to 360, a 350 px drag that the test name counts
        // as past a third of the panel.
        for (y in 60..360 step 50) touch(MotionEvent.ACTION_MOVE, y.toFloat())
        touch(MotionEvent.ACTION_UP, 360f)
        // The release starts a settle scroll. Idling a second and one more computeScroll let it
        // finish and dismiss the panel.
        idle(1000)
        slide.computeScroll()
        idle()
        assertNull(panel.dialog)
    }

    @Test
    fun backUnderAFlutterOverlayIsLeftToFlutterAndAPageOnTopBorrowsTheEngine() {
        // With pop prevented by a Flutter overlay, the dialog does not consume back, so the key is
        // left for Flutter.
        RouteObserverManager.instance.didChangeOverlayFlag(PlatformRouteSettings(preventPopGesture = true))
        assertFalse(panel.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        RouteObserverManager.instance.didChangeOverlayFlag(PlatformRouteSettings(preventPopGesture = false))
        // Back was not handled, so the panel is still showing after the flag clears.
        assertTrue(panel.dialog!!.isShowing)

        // A page opened on top takes the engine, and the panel's view is detached.
        val page = AppStartTest.openPage("m")
        assertSame(page.get(), engine.attachedActivity)
        assertNull(panelView().attachedFlutterEngine)
        // The page must leave the tracker before it is destroyed, so that the engine goes back to
        // the panel.
        ActivityTracker.closeActivity(page.get().getUuid())
        page.pause().stop().destroy()
        assertPanelHoldsTheEngine()
    }
}
