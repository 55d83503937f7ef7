/*
 * Draws an image view clipped to a circle, or to a rectangle with per-corner radii, inside its
 * padding, with an optional stroke border on top. Each onDraw rebuilds the clip and border shapes
 * from the radius fields and the measured size. The superclass draws the image inside the clip,
 * and the border is drawn after it. In circle mode, onMeasure makes the view square, and
 * onSizeChanged derives radius from the size unless an attribute gave one.
 */
package com.welririx.libtrimkit.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.welririx.libtrimkit.R
import unnamed.IntMath

class RoundImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val clipPath = Path()
    private val contentRect = RectF()
    private val borderPath = Path()
    private val borderRect = RectF()
    /**
     * In circle mode only radius is used; the per-corner radii are ignored.
     */
    private var roundAsCircle = false

    // 边框样式
    private var borderColor = 0
    private var borderWidth = 0f
    /**
     * A stroke is centred on its path, half inside and half outside, which the insets in onDraw
     * account for.
     */
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // 圆角相关
    private var radius = 0f
    // True once onSizeChanged has set radius, so a later size change sets it again.
    private var sizedRadius = false
    /**
     * A zero corner falls back to radius at the first clipped draw, and that value is written back
     * into the field.
     */
    private var topLeftRadius = 0f
    private var topRightRadius = 0f
    private var bottomLeftRadius = 0f
    private var bottomRightRadius = 0f

    init {
        // 读取自定义属性
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView)
        roundAsCircle = typedArray.getBoolean(R.styleable.RoundImageView_riv_roundAsCircle, false)
        borderColor = typedArray.getColor(R.styleable.RoundImageView_riv_borderColor, 0)
        borderWidth = typedArray.getDimension(R.styleable.RoundImageView_riv_borderWidth, 0f)
        radius = typedArray.getDimension(R.styleable.RoundImageView_riv_radius, 0f)
        topLeftRadius = typedArray.getDimension(R.styleable.RoundImageView_riv_topLeft_radius, 0f)
        topRightRadius = typedArray.getDimension(R.styleable.RoundImageView_riv_topRight_radius, 0f)
        bottomLeftRadius = typedArray.getDimension(R.styleable.RoundImageView_riv_bottomLeft_radius, 0f)
        bottomRightRadius = typedArray.getDimension(R.styleable.RoundImageView_riv_bottomRight_radius, 0f)
        typedArray.recycle()

        updateBorderPaint()
    }

    fun updateBorderPaint() {
        borderPaint.color = borderColor
        borderPaint.strokeWidth = borderWidth
        borderPaint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        // 计算实际绘制区域（考虑边框）
        val offset = borderWidth / 2

        // 绘制圆形/圆角裁剪
        if (radius > 0 || topLeftRadius > 0 || topRightRadius > 0 ||
            bottomLeftRadius > 0 || bottomRightRadius > 0
        ) {

            clipPath.reset()
            borderPath.reset()
            if (roundAsCircle) {
                // 裁剪圆形（使用最小边长作为直径）
                // The circle is centred in the content area; its size is radius, which
                // onSizeChanged sets to half of IntMath.minInt(w, h) when it is not given.
                val centerX = (paddingLeft + measuredWidth - paddingRight) / 2f
                val centerY = (paddingTop + measuredHeight - paddingBottom) / 2f
                clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW)
            } else {
                // 裁剪圆角
                if (topLeftRadius == 0f) topLeftRadius = radius
                if (topRightRadius == 0f) topRightRadius = radius
                if (bottomLeftRadius == 0f) bottomLeftRadius = radius
                if (bottomRightRadius == 0f) bottomRightRadius = radius

                // Pairs of x and y radii in the order Path.addRoundRect expects: top-left,
                // top-right, bottom-right, bottom-left.
                val outerRadii = floatArrayOf(
                    topLeftRadius, topLeftRadius,
                    topRightRadius, topRightRadius,
                    bottomRightRadius, bottomRightRadius,
                    bottomLeftRadius, bottomLeftRadius
                )

                // Inset by half the border width, so the stroke drawn on this path stays inside
                // the padded area.
                borderRect.set(
                    paddingLeft + offset, paddingTop + offset,
                    measuredWidth.toFloat() - paddingRight - offset,
                    measuredHeight.toFloat() - paddingBottom - offset
                )
                borderPath.addRoundRect(borderRect, outerRadii, Path.Direction.CW)

                // The clip uses the outer, uninset rectangle, so each non-zero radius grows by
                // offset to stay concentric with the border. For example, borderWidth 4 gives
                // offset 2, and a 10 px corner on the border becomes 12 on the clip, while zero
                // corners stay square.
                if (offset > 0) {
                    outerRadii.forEachIndexed { index, radius ->
                        if (radius > 0) {
                            outerRadii[index] = radius + offset
                        }
                    }
                }

                contentRect.set(
                    paddingLeft.toFloat(), paddingTop.toFloat(),
                    measuredWidth.toFloat() - paddingRight,
                    measuredHeight.toFloat() - paddingBottom
                )
                clipPath.addRoundRect(contentRect, outerRadii, Path.Direction.CW)
            }

            // The clip stays on the canvas for the rest of onDraw, so the border drawn below is
            // clipped to the same shape.
            canvas.clipPath(clipPath)
        }

        super.onDraw(canvas)

        // 绘制边框
        if (borderWidth > 0) {
            if (roundAsCircle) {
                // Pulling in by half the stroke puts the stroke's outer edge on the clip circle.
                // For example, radius 50 and borderWidth 4 draw at 48, covering 46 to 50.
                val radius = radius - borderWidth / 2f
                canvas.drawCircle(
                    (paddingLeft + measuredWidth - paddingRight) / 2f,
                    (paddingTop + measuredHeight - paddingBottom) / 2f, radius, borderPaint
                )
            } else {
                // borderPath is built only in the clipped branch, so when every radius is zero it
                // stays empty and no border appears.
                canvas.drawPath(borderPath, borderPaint)
            }
        }
    }

    // 支持圆形时等比例控制
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // Uses the spec sizes whatever their mode, so 300 by 200 becomes 200 by 200. Equal sizes
        // or a zero side go to the default measuring.
        if (roundAsCircle && width > 0 && height > 0 && width != height) {
            val size = IntMath.minInt(width, height)
            setMeasuredDimension(size, size)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A radius given by attribute is kept; one taken from the size follows each size change.
        if (roundAsCircle && (radius <= 0 || sizedRadius)) {
            // For example, a size of 200 by 120 gives a radius of 60.
            radius = IntMath.minInt(w, h) / 2f
            sizedRadius = true
        }
    }
}
