package com.welririx.libtrimkit.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.welririx.libtrimkit.R
import unnamed.ViewTreeUtils

/**
 * 支持子控件按下状态反馈的ConstraintLayout
 * 它会处理所有添加到内部的TextView、ImageView、子容器
 */
class PressedConstraintLayout(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    private var pressedAlpha = 0.5f
    private var pressedColor = Color.argb((0.5f * 255).toInt(), 0, 0, 0)

    private var clickEnable = false
    private var disableClickTips = ""
    /**
     * As this is View.NO_ID, unless exceptViewId is set, children without an id are skipped by
     * both apply and clear.
     */
    private var exceptViewId = View.NO_ID

    init {
        val typed = context.obtainStyledAttributes(attrs, R.styleable.PressedLayout)
        pressedAlpha = typed.getFloat(R.styleable.PressedLayout_pressedAlpha, 0.5f)
        pressedColor = Color.argb((pressedAlpha * 255).toInt(), 0, 0, 0)
        clickEnable = typed.getBoolean(R.styleable.PressedLayout_layoutClickEnable, true)
        disableClickTips = typed.getString(R.styleable.PressedLayout_disableClickTips) ?: ""
        exceptViewId = typed.getResourceId(R.styleable.PressedLayout_exceptViewId, View.NO_ID)
        typed.recycle()
        if (!clickEnable) {
            isEnabled = false
        }
    }

    /**
     * This layout never intercepts, so children get touches first. Its onTouchEvent only sees
     * gestures that no child consumed.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    private fun scaleColorAlpha(color: Int, alphaScale: Float): Int {
        return Color.argb(
            (Color.alpha(color) * alphaScale).toInt(),
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    /**
     * Children exist only now, so a layout disabled by attribute dims and disables them here.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (!clickEnable) applyPressedState(ViewTreeUtils.children(this))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            // The tip is shown once per gesture, on its down event. With an empty disableClickTips
            // no toast is shown, and the event still goes to the default handling.
            if (disableClickTips.isNotEmpty() && event.action == MotionEvent.ACTION_DOWN) {
                Toast.makeText(context, disableClickTips, Toast.LENGTH_SHORT).show()
            }
            return super.onTouchEvent(event)
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                applyPressedState(ViewTreeUtils.children(this))
                invalidate()
            }

            // UP and CANCEL both restore, so a gesture aborted by a parent does not leave the
            // children dimmed.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                clearPressedState(ViewTreeUtils.children(this))
                invalidate()
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * 递归处理所有需要处理的控件
     */
    fun applyPressedState(views: Sequence<View>) {
        // Each handled child is also set to clickEnable. A text view's current color is saved as a
        // tag under R.id.pressed_original_text_color, so running this twice without
        // clearPressedState saves the dimmed color as the original. For example, pressedAlpha 0.5
        // turns 0xFF336699 into 0x7F336699.
        views.forEach { child ->
            if (child.id != exceptViewId) {
                child.isEnabled = clickEnable
                when (child) {
                    is AppCompatTextView -> {
                        // 记录原始颜色
                        child.setTag(R.id.pressed_original_text_color, child.currentTextColor)
                        child.setTextColor(scaleColorAlpha(child.currentTextColor, pressedAlpha))
                    }

                    is AppCompatImageView -> {
                        // SRC_ATOP paints pressedColor only over the drawable's opaque pixels;
                        // with pressedAlpha 0.5 that color is argb(127, 0, 0, 0).
                        child.drawable?.colorFilter = PorterDuffColorFilter(
                            pressedColor,
                            PorterDuff.Mode.SRC_ATOP
                        )
                    }

                    is ViewGroup -> {
                        // Nested pressed layouts are skipped because they run their own pressed
                        // handling.
                        if (child !is PressedLinearLayout && child !is PressedConstraintLayout)
                            applyPressedState(ViewTreeUtils.children(child))
                    }
                }
            }
        }
    }

    /**
     * 递归恢复所有需要处理的控件
     */
    fun clearPressedState(views: Sequence<View>) {
        views.forEach { child ->
            if (child.id != exceptViewId) {
                child.isEnabled = clickEnable
                when (child) {
                    is AppCompatTextView -> {
                        // 恢复原始颜色
                        child.getTag(R.id.pressed_original_text_color)?.let {
                            // A text view with no saved tag keeps its current color.
                            child.setTextColor(it as Int)
                        }
                    }

                    is AppCompatImageView -> {
                        child.drawable?.colorFilter = null
                    }

                    is ViewGroup -> {
                        if (child !is PressedLinearLayout && child !is PressedConstraintLayout)
                            clearPressedState(ViewTreeUtils.children(child))
                    }
                }
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // A repeated call changes nothing, so the dimmed color is never saved as the original.
        if (clickEnable == enabled) return
        clickEnable = enabled
        // Disabling keeps the children in the pressed look, and enabling restores them.
        if (!enabled) {
            applyPressedState(ViewTreeUtils.children(this))
        } else {
            clearPressedState(ViewTreeUtils.children(this))
        }
    }
}
