/*
 * Robolectric tests of the toast dialog, driven by a faked Dart side through PluginService with
 * ToastMessageCodec. Before each test FakeDart answers the onCountdownEnd and onPressedButton
 * callbacks and records what the host sends. The helpers send a call and expect a null reply,
 * advance the main looper in virtual time, and take the latest dialog as a ToastDialog. The tests
 * cover the countdown and button report, replace and dismiss, auto-dismiss and dismissAll.
 */
package com.lorviro.music

import android.app.Dialog
import android.os.Looper
import android.view.Gravity as ViewGravity
import android.view.View
import android.view.WindowManager
import com.lorviro.trim_common_plugin.R
import com.lorviro.trim_common_plugin.widget.ToastDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.Gravity
import unnamed.ToastMessageCodec
import unnamed.ToastSettings

@RunWith(RobolectricTestRunner::class)
class ToastTest {
    private lateinit var dart: FakeDart
    private val service = "dev.flutter.pigeon.trim_common_plugin.PluginService"
    private val flutterApi = "dev.flutter.pigeon.trim_common_plugin.PlatformToastFlutterApi"

    @Before
    fun start() {
        AppStartTest.startLauncher()
        dart = FakeDart()
        listOf("onCountdownEnd", "onPressedButton").forEach { dart.answer("$flutterApi.$it", ToastMessageCodec) { listOf(null) } }
    }

    private fun call(method: String, arg: Any?) =
        assertEquals(listOf(null), dart.send("$service.$method", listOf(arg), ToastMessageCodec))

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun shown(): ToastDialog = ShadowDialog.getLatestDialog() as ToastDialog

    private fun Dialog.text(id: Int) = findViewById<android.widget.TextView>(id)!!.text.toString()

    @Test
    fun toastCountsDownAndReportsTheButtonToDart() {
        // The fifth argument, 3, shows as "Undo( 3s )". After 2000 ms it reads 1s, and after 3000
        // ms it reads plain "Undo" and onCountdownEnd has been sent once.
        val settings = ToastSettings("u1", "Deleted", "Undo", Gravity.BOTTOM, 3, null)
        call("show", settings)
        idle()
        val toast = shown()
        assertTrue(toast.isShowing)
        assertEquals("Deleted", toast.text(R.id.tvTips))
        assertEquals("Undo( 3s )", toast.text(R.id.tvClickText))
        val params = toast.window!!.attributes
        // The window is expected at bottom centre and not focusable.
        assertEquals(ViewGravity.BOTTOM or ViewGravity.CENTER_HORIZONTAL, params.gravity)
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        idle(2000)
        assertEquals("Undo( 1s )", toast.text(R.id.tvClickText))
        idle(1000)
        assertEquals("Undo", toast.text(R.id.tvClickText))
        assertEquals(listOf(listOf(settings)), dart.received["$flutterApi.onCountdownEnd"])

        // A garbage collection runs before the click, and the button report is still expected to
        // reach Dart.
        System.gc()
        toast.findViewById<View>(R.id.tvClickText)!!.performClick()
        idle()
        assertEquals(listOf(listOf(settings)), dart.received["$flutterApi.onPressedButton"])
        assertFalse(toast.isShowing)
    }

    @Test
    fun replaceSwapsTheToastAndTheOldAutoDismissLeavesTheNewOneAlone() {
        call("show", ToastSettings("u2", "First", "", Gravity.TOP, null, 2))
        idle()
        val first = shown()
        // An empty button text hides tvClickText.
        assertEquals(View.GONE, first.findViewById<View>(R.id.tvClickText)!!.visibility)

        call("replace", ToastSettings("u2", "Second", "", Gravity.CENTER, null, null))
        idle()
        val second = shown()
        assertFalse(first.isShowing)
        assertEquals("Second", second.text(R.id.tvTips))

        // 3000 ms passes the first toast's auto-dismiss time. The replacement, made without one,
        // is expected to stay shown.
        idle(3000)
        assertTrue(second.isShowing)
        call("dismiss", "u2")
        idle()
        assertFalse(second.isShowing)
    }

    @Test
    fun autoDismissClosesTheToastAndDismissAllClosesTheRest() {
        call("show", ToastSettings("u3", "Auto", null, Gravity.CENTER, null, 2))
        idle()
        val auto = shown()
        // With the sixth argument 2, the toast still shows at 2999 ms and is gone at 3000 ms.
        idle(2999)
        assertTrue(auto.isShowing)
        idle(1)
        assertFalse(auto.isShowing)

        call("show", ToastSettings("u4", "Stays", null, null, null, null))
        idle()
        val stays = shown()
        // dismissAll takes a null argument and closes a toast that has no auto-dismiss.
        call("dismissAll", null)
        idle()
        assertFalse(stays.isShowing)
    }
}
