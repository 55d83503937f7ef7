/*
 * Dims the children of a linear layout while it is pressed or disabled. Text views get their text
 * alpha scaled by pressedAlpha, and image views get a translucent black SRC_ATOP filter.
 * onInterceptTouchEvent takes every gesture, so this layout's onTouchEvent dims the children on
 * down and restores them on up or cancel. clickEnable mirrors the last enabled state, so
 * setEnabled dims or restores only on a real change.
 */
package com.welririx.libtrimkit.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.welririx.libtrimkit.R
import unnamed.ViewTreeUtils

/**
 * 支持子控件按下状态反馈的LinearLayout
 * 它会处理直接添加到内部的TextView、ImageView
 */
open class PressedLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var pressedAlpha = 0.5f
    private var pressedColor = Color.argb((0.5f * 255).toInt(), 0, 0, 0)

    /**
     * Overwritten in init by the layoutClickEnable attribute, default true, before it is read
     * anywhere.
     */
    private var clickEnable = isEnabled
    private var disableClickTips = ""

    init {
        val typed = context.obtainStyledAttributes(attrs, R.styleable.PressedLayout)
        pressedAlpha = typed.getFloat(R.styleable.PressedLayout_pressedAlpha, 0.5f)
        // Recomputed from the attribute: pressedAlpha 0.5 gives alpha 127, so image views get a
        // half-transparent black overlay.
        pressedColor = Color.argb((pressedAlpha * 255).toInt(), 0, 0, 0)
        clickEnable = typed.getBoolean(R.styleable.PressedLayout_layoutClickEnable, true)
        disableClickTips = typed.getString(R.styleable.PressedLayout_disableClickTips) ?: ""
        typed.recycle()
        if (!clickEnable) {
            // This goes through the final setEnabled below. clickEnable is already false there, so
            // nothing is dimmed here, and onFinishInflate does it instead.
            isEnabled = false
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Because this returns true, children never receive touches, and the whole gesture reaches
        // this layout's onTouchEvent.
        return true
    }

    /**
     * Only alpha is multiplied and then truncated, and RGB is kept. For example, 0xCC000000 with
     * scale 0.5 has alpha 204 * 0.5 = 102, giving 0x66000000.
     */
    fun scaleColorAlpha(color: Int, alphaScale: Float): Int {
        return Color.argb(
            (Color.alpha(color) * alphaScale).toInt(),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    /**
     * Each text view's current color is saved in a tag before dimming, so calls must alternate
     * with clearPressedState. A second call in a row saves the already-dimmed color as the
     * original.
     */
    fun applyPressedState() {
        ViewTreeUtils.children(this).forEach { child ->
            when (child) {
                is AppCompatTextView -> {
                    // 记录原始颜色
                    child.setTag(R.id.pressed_original_text_color, child.currentTextColor)
                    child.setTextColor(scaleColorAlpha(child.currentTextColor, pressedAlpha))
                }

                is AppCompatImageView -> {
                    child.drawable?.colorFilter = PorterDuffColorFilter(
                        pressedColor,
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
        }
    }

    fun clearPressedState() {
        ViewTreeUtils.children(this).forEach { child ->
            when (child) {
                is AppCompatTextView -> {
                    // 恢复原始颜色
                    child.getTag(R.id.pressed_original_text_color)?.let {
                        child.setTextColor(it as Int)
                    }
                }

                is AppCompatImageView -> {
                    child.drawable?.colorFilter = null
                }
            }
        }
    }

    /**
     * Children exist only now, so a layout disabled by attribute dims them here.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (!clickEnable) applyPressedState()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled layout shows the tip once per gesture, on its down event, and skips the
        // dimming.
        if (!isEnabled) {
            if (disableClickTips.isNotEmpty() && event.action == MotionEvent.ACTION_DOWN) {
                Toast.makeText(context, disableClickTips, Toast.LENGTH_SHORT).show()
            }
            return super.onTouchEvent(event)
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                applyPressedState()
                invalidate()
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                clearPressedState()
                invalidate()
            }
        }
        return super.onTouchEvent(event)
    }

    final override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Only a change against clickEnable dims or restores, so repeated calls cannot overwrite
        // the saved original colors.
        if (clickEnable != enabled) {
            clickEnable = enabled
            if (!enabled) {
                applyPressedState()
            } else {
                clearPressedState()
            }
        }
    }
}
