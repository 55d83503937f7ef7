/*
 * Makes a text view fade its text and compound drawables while pressed, with optional haptic
 * feedback. Its background is either a resource or a rounded rectangle filled with a color
 * resource. The resting color mOriginalTextColor and the dimmed pressedTextColor are kept in step:
 * each setter of the resting color recomputes the dimmed one by scaling its alpha by pressedAlpha.
 * A disabled view shows the dimmed color until setEnabled(true) brings back the resting one.
 */
package com.welririx.libtrimkit.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import com.welririx.libtrimkit.R

open class PressedTextView(context: Context, attrs: AttributeSet?) :
    AppCompatTextView(context, attrs) {

    var mOriginalTextColor = currentTextColor
    private var pressedTextColor: Int
    private var pressedAlpha = 0.5f
    /**
     * A resource id used two ways: as a background resource when cornerRadius is zero, and as a
     * fill color for the rounded drawable otherwise.
     */
    private var backgroundRes = 0
    private var enableHaptic = false
    private var clickEnable = false
    private var cornerRadius = 0

    /**
     * One drawable is reused by every rounded background, so later radius or color changes update
     * the same instance.
     */
    private val gradientDrawable by lazy {
        GradientDrawable()
    }

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PressedTextView)
        // Without the textColor attribute the resting color stays the view's own text color.
        mOriginalTextColor = typedArray.getColor(R.styleable.PressedTextView_textColor, mOriginalTextColor)
        pressedAlpha = typedArray.getFloat(R.styleable.PressedTextView_textPressedAlpha, 0.5f)
        backgroundRes = typedArray.getResourceId(R.styleable.PressedTextView_textBgColor, 0)
        clickEnable = typedArray.getBoolean(R.styleable.PressedTextView_textClickEnable, true)
        enableHaptic = typedArray.getBoolean(R.styleable.PressedTextView_enableHaptic, false)
        cornerRadius = typedArray.getDimensionPixelSize(R.styleable.PressedTextView_cornerRadius, 0)
        setTextColor(mOriginalTextColor)
        applyBackground()
        // 空点击监听，使控件可点击
        setOnClickListener { }
        typedArray.recycle()
        // Computed before the disabled check below, because setEnabled(false) already shows
        // pressedTextColor. For example, pressedAlpha 0.3 turns alpha 255 into 76.
        pressedTextColor = scaleColorAlpha(mOriginalTextColor, pressedAlpha)
        if (!clickEnable) {
            isEnabled = false
        }
    }

    fun scaleColorAlpha(color: Int, alphaScale: Float): Int {
        return Color.argb(
            (Color.alpha(color) * alphaScale).toInt(),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    fun applyBackground() {
        if (cornerRadius > 0) {
            setBackgroundDrawable(getRoundRectDrawable())
        } else {
            // setBackgroundResource(0) clears the background.
            setBackgroundResource(backgroundRes)
        }
    }

    private fun getRoundRectDrawable(): GradientDrawable {
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        // With backgroundRes 0 or an id that is not a color, getColor throws. The trace is
        // printed, and the drawable keeps whatever color it had.
        try {
            gradientDrawable.setColor(context.resources.getColor(backgroundRes))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        gradientDrawable.cornerRadius = cornerRadius.toFloat()
        return gradientDrawable
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isEnabled) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    setTextColor(pressedTextColor)
                    // mutate() gives each compound drawable its own state, so the filter tints
                    // only this view's copy. The tint is the dimmed text color.
                    compoundDrawables.forEach {
                        it?.mutate()?.colorFilter =
                            PorterDuffColorFilter(pressedTextColor, PorterDuff.Mode.SRC_ATOP)
                    }
                    invalidate()
                    if (enableHaptic) {
                        performHapticFeedback(
                            HapticFeedbackConstants.LONG_PRESS,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                        )
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    compoundDrawables.forEach {
                        // Clears the filter on the same drawables that were mutated on down.
                        it?.colorFilter = null
                    }
                    setTextColor(mOriginalTextColor)
                    invalidate()
                    // Feedback fires on both press and release, and FLAG_IGNORE_GLOBAL_SETTING
                    // makes it ignore the system haptic setting.
                    if (enableHaptic) {
                        performHapticFeedback(
                            HapticFeedbackConstants.LONG_PRESS,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                        )
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Only the text color changes here; compound drawables are not tinted.
        if (!enabled) {
            setTextColor(pressedTextColor)
        } else {
            setTextColor(mOriginalTextColor)
        }
    }

    open fun setRadius(radius: Int) {
        cornerRadius = radius
        applyBackground()
    }

    open fun setPressedColor(colorRes: Int) {
        // Sets the resting color from a color resource and derives the pressed color from it as
        // its alpha-scaled copy.
        mOriginalTextColor = context.resources.getColor(colorRes)
        pressedTextColor = scaleColorAlpha(mOriginalTextColor, pressedAlpha)
        setTextColor(mOriginalTextColor)
    }

    /**
     * Same as setPressedColor, but takes a color value instead of a resource id.
     */
    open fun setPressedColorValue(color: Int) {
        mOriginalTextColor = color
        pressedTextColor = scaleColorAlpha(color, pressedAlpha)
        setTextColor(mOriginalTextColor)
    }

    open fun setBackgroundRes(resId: Int) {
        backgroundRes = resId
        applyBackground()
    }

    open fun setBackgroundValue(bgRes: Int) {
        // Sets the same field as setBackgroundRes, so the argument is a resource id too.
        backgroundRes = bgRes
        applyBackground()
    }
}
