/*
 * Robolectric checks of the kit's views and dialogs. Pressed layouts and texts drop their text
 * alpha from 0xFF to 0x7F while held, and a disabled layout shows its tip toast instead. The
 * switch reports toggles, and RoundImageView's corner clipping is checked by pixel sampling with
 * native graphics. The adapting dialog is a full-width bottom sheet on a phone and a centred 375
 * dp window on a tablet. It is not shown on a finishing activity, and its fragment version
 * survives activity recreation.
 */
package com.welririx.libtrimkit

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import com.lorviro.trim_common_plugin.databinding.CustomToastWithclickLayoutBinding
import com.welririx.libtrimkit.base.BaseAdaptPadDialog
import com.welririx.libtrimkit.base.BaseAdaptPadFragmentDialog
import com.welririx.libtrimkit.views.PressedLinearLayout
import com.welririx.libtrimkit.views.PressedTextView
import com.welririx.libtrimkit.views.RoundImageView
import com.welririx.libtrimkit.views.SwitchButtonView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import unnamed.dpToPx

@RunWith(RobolectricTestRunner::class)
class KitTest {
    /**
     * Concrete subclasses with a binding type, needed to create the generic dialog bases.
     */
    class Sheet(context: Context) : BaseAdaptPadDialog<CustomToastWithclickLayoutBinding>(context)
    class Panel : BaseAdaptPadFragmentDialog<CustomToastWithclickLayoutBinding>()

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds an AttributeSet from attribute ids and string values, as if they had been read from
     * layout XML.
     */
    private fun attrs(vararg pairs: Pair<Int, String>) =
        Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

    /**
     * A touch at (1, 1) inside the view with zero event times; only the action matters to these
     * views.
     */
    private fun View.touch(action: Int) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Fills the view with red, lays it out at exactly 100×100 and draws it into a transparent ARGB
     * bitmap. Clipped areas then read as transparent.
     */
    private fun drawn(image: RoundImageView): Bitmap {
        image.setImageDrawable(ColorDrawable(Color.RED))
        val exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        image.measure(exactly, exactly)
        image.layout(0, 0, 100, 100)
        return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { image.draw(Canvas(it)) }
    }

    private fun openSheet(): Sheet {
        val sheet = Sheet(Robolectric.buildActivity(Activity::class.java).setup().get())
        sheet.show()
        shadowOf(Looper.getMainLooper()).idle()
        return sheet
    }

    @Test
    fun pressedLayoutDimsItsTextWhileHeld() {
        val row = PressedLinearLayout(context, null)
        val text = AppCompatTextView(context).apply { setTextColor(0xFF336699.toInt()) }
        val framed = AppCompatTextView(context).apply { id = android.R.id.text1; setTextColor(Color.BLACK) }
        row.addView(text)
        row.addView(framed)
        row.touch(MotionEvent.ACTION_DOWN)
        // Holding the row keeps the RGB and halves the alpha, so 0xFF336699 becomes 0x7F336699.
        assertEquals(0x7F336699, text.currentTextColor)
        // A child with the text1 id is dimmed the same way.
        assertEquals(0x7F000000, framed.currentTextColor)
        row.touch(MotionEvent.ACTION_UP)
        // Releasing restores the full original color.
        assertEquals(0xFF336699.toInt(), text.currentTextColor)
        assertEquals(Color.BLACK, framed.currentTextColor)
    }

    @Test
    fun pressedTextWithoutItsOwnColorAttributeKeepsItsTextColor() {
        // Only the standard textColor attribute is set. The view keeps that color and still dims
        // it when pressed.
        val text = PressedTextView(context, attrs(android.R.attr.textColor to "#ff336699"))
        assertEquals(0xFF336699.toInt(), text.currentTextColor)
        text.touch(MotionEvent.ACTION_DOWN)
        assertEquals(0x7F336699, text.currentTextColor)
    }

    @Test
    fun disabledPressedLayoutShowsItsTipAndStaysUndimmed() {
        // A layout whose clicks are disabled shows the tip as a toast and leaves its children
        // undimmed.
        val row = PressedLinearLayout(context, attrs(R.attr.layoutClickEnable to "false", R.attr.disableClickTips to "Offline"))
        val text = AppCompatTextView(context).apply { setTextColor(Color.BLACK) }
        row.addView(text)
        row.touch(MotionEvent.ACTION_DOWN)
        assertEquals("Offline", ShadowToast.getTextOfLatestToast())
        assertEquals(Color.BLACK, text.currentTextColor)
    }

    @Test
    fun switchToggleTellsTheListener() {
        // Starting from status true, the three touches yield exactly two reports, false and then
        // true.
        val switch = SwitchButtonView(context, attrs(R.attr.status to "true"))
        val heard = mutableListOf<Any?>()
        switch.setOnStatusListener { heard += it }
        switch.touch(MotionEvent.ACTION_DOWN)
        switch.touch(MotionEvent.ACTION_UP)
        switch.touch(MotionEvent.ACTION_UP)
        assertEquals(listOf(false, true), heard)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun roundImageTakesEachCornerRadiusFromItsAttributes() {
        // A 30 px radius clips pixel (3, 3) in the top-left corner and (96, 96) in the
        // bottom-right. The top-right radius of 2 px keeps (94, 4) red.
        val bitmap = drawn(RoundImageView(context, attrs(R.attr.riv_radius to "30px", R.attr.riv_topRight_radius to "2px")))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(3, 3))
        assertEquals(Color.RED, bitmap.getPixel(94, 4))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(96, 96))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun roundImageCentresASmallCircle() {
        // With a 20 px circle centred at (50, 50), the pixel (20, 20) lies about 42 px from the
        // centre. It is outside this circle, though it would be inside one filling the 100 px
        // view.
        val bitmap = drawn(RoundImageView(context, attrs(R.attr.riv_roundAsCircle to "true", R.attr.riv_radius to "20px")))
        assertEquals(Color.RED, bitmap.getPixel(50, 50))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(20, 20))
    }

    @Test
    fun onAPhoneTheAdaptingDialogIsAFullWidthBottomSheet() {
        val params = openSheet().window!!.attributes
        assertEquals(Gravity.BOTTOM, params.gravity)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width)
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    fun onATabletTheAdaptingDialogIsCentredAndNarrow() {
        val sheet = openSheet()
        val params = sheet.window!!.attributes
        assertEquals(Gravity.CENTER, params.gravity)
        // The tablet window width is 375 dp converted to pixels for this configuration.
        assertEquals(sheet.context.dpToPx(375f), params.width)
    }

    @Test
    fun theAdaptingDialogIsNotShownOnAFinishingActivity() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sheet = Sheet(activity)
        // The activity finishes before show, so show must not display the dialog.
        activity.finish()
        sheet.show()
        assertFalse(sheet.isShowing)
    }

    @Test
    fun aShownFragmentDialogIsRestoredWithItsActivity() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        Panel().show(host.get().supportFragmentManager, "panel")
        idle()
        // Recreation rebuilds the activity. The fragment manager restores the panel by its tag and
        // shows its dialog again.
        host.recreate()
        idle()
        assertTrue((host.get().supportFragmentManager.findFragmentByTag("panel") as Panel).dialog!!.isShowing)
    }
}
