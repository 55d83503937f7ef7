/*
 * Draws a two-state switch as a filled pill whose color shows the state, with a white thumb at the
 * left end when off and at the right end when on. onSizeChanged fixes the track bounds and the end
 * radius that drawSwitch uses to place the thumb. Each ACTION_UP flips the state, passes it to the
 * listener and redraws.
 */
package com.welririx.libtrimkit.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.welririx.libstyle.R.color
import com.welririx.libtrimkit.R
import unnamed.IntMath
import unnamed.ValueConsumer

class SwitchButtonView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet
) : View(context, attributeSet) {

    private var viewWidth = 0f
    private var viewHeight = 0f
    /**
     * Half the shorter side, so the track ends are semicircles and the thumb centre sits this far
     * from the end.
     */
    private var cornerRadius = 0f
    private var onStatusListener: ValueConsumer? = null

    private val bounds = RectF()
    /**
     * In pixels; the thumb radius is cornerRadius minus this. For example, a 40 px tall switch
     * gets a 20 px end radius and a 12 px thumb.
     */
    private val thumbInset: Float = 8f

    private var onColor = 0
    private var offColor = 0
    /**
     * Its color is reset before each shape is drawn.
     */
    private var paint = Paint()
    private var status = false

    private fun drawSwitch(canvas: Canvas) {
        if (status) {
            paint.color = onColor
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
            paint.color = context.resources.getColor(color.fn_text_white)
            canvas.drawCircle(viewWidth - cornerRadius, cornerRadius, cornerRadius - thumbInset, paint)
        } else {
            paint.color = offColor
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
            paint.color = context.resources.getColor(color.fn_text_white)
            canvas.drawCircle(cornerRadius, cornerRadius, cornerRadius - thumbInset, paint)
        }
    }

    // 添加获取和设置滑块状态的方法
    var switchStatus: Boolean
        get() = status
        set(value) {
            // Unlike a touch, setting the status here does not call the listener.
            status = value
            invalidate()
        }

    init {
        // These library colors are only defaults; the attributes read below replace them when set.
        onColor = context.resources.getColor(color.fn_bg_brand)
        offColor = context.resources.getColor(color.fn_bg_container_dim)
        paint.apply {
            style = Paint.Style.FILL
            color = context.resources.getColor(com.welririx.libstyle.R.color.fn_text_white)
            strokeCap = Paint.Cap.BUTT
            isAntiAlias = true
            isDither = true
        }

        val typedArray = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.SwitchButtonView
        )
        onColor = typedArray.getColor(
            R.styleable.SwitchButtonView_switch_on_color,
            onColor
        )
        offColor = typedArray.getColor(
            R.styleable.SwitchButtonView_switch_off_color,
            offColor
        )
        status = typedArray.getBoolean(
            R.styleable.SwitchButtonView_status,
            false
        )
        typedArray.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawSwitch(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        bounds.left = 0f
        bounds.top = 0f
        bounds.right = viewWidth
        bounds.bottom = viewHeight
        cornerRadius = IntMath.minFloat(viewWidth, viewHeight) / 2
    }

    /**
     * Returning true for every event keeps the whole gesture coming to this view. Only ACTION_UP
     * acts, so each completed touch toggles once.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                status = !status
                // The listener receives the new state.
                onStatusListener?.invoke(status)
                invalidate()
            }
        }
        return true
    }

    fun setOnStatusListener(listener: ValueConsumer) {
        onStatusListener = listener
    }
}
