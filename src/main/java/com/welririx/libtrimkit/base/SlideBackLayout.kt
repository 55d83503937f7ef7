/*
 * Wraps an owner's content view (an Activity, DialogFragment or Dialog passed as mLimit) in this
 * FrameLayout so the content can be dragged down and the owner closed. bind() moves the content
 * out of the owner's scroller layout into this layout, puts this layout in its old slot, and reads
 * the screen size. On ACTION_DOWN, onInterceptTouchEvent records whether the touch hit the holder
 * area, then passes events to a ViewDragHelper. DragCallback captures only those touches, clamps
 * movement, and on release settles the content back or off screen. computeScroll drives the
 * settle, and onViewPositionChanged finishes or dismisses the owner once the content reaches the
 * screen height.
 */
package com.welririx.libtrimkit.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper
import androidx.fragment.app.DialogFragment
import unnamed.DpConverter

@SuppressLint("ViewConstructor")
class SlideBackLayout(
    private val mLimit: SlideLimit,
    private val scrollHolder: View? = null
) : FrameLayout(mLimit.iContext!!) {
    private var mViewDragHelper: ViewDragHelper? = null
    private var mRootView: View? = null
    private var mWindow: Window? = null
    /**
     * Release threshold for the horizontal directions: 30% of the screen width, set in bind().
     */
    private var mSlideWidth = 0f
    private var mSlideHeight = 0f
    private var mDirection = TOP
    private var mScreenHeight = 0
    private var mScreenWidth = 0
    /**
     * Top of the content when a gesture starts; a short vertical drag settles back to it.
     */
    private var mStartHeight = 0
    private var mScrollerLayout: ViewGroup? = null
    /**
     * Set on each ACTION_DOWN; tryCaptureView allows a drag only when this is true.
     */
    private var isTouchOnSpecificChild = false

    private fun init() {
        // Dialog-type owners expose their window differently; any other owner type leaves mWindow
        // null, so bind() cannot read display metrics.
        mWindow = when (mLimit) {
            is Activity -> {
                mLimit.window
            }

            is DialogFragment -> {
                mLimit.dialog?.window
            }

            is Dialog -> {
                mLimit.window
            }

            else -> {
                null
            }
        }
        // Created with this layout as parent, so it drags this layout's direct children, which is
        // the content view added in bind().
        mViewDragHelper = ViewDragHelper.create(this, DragCallback())
    }

    private fun isTouchOnView(view: View?, ev: MotionEvent): Boolean {
        val x: Float
        val y: Float

        val left: Float
        val top: Float
        val right: Float
        val bottom: Float

        if (view == null) {
            // Without a holder view, the top 70dp strip of this layout counts as the touch area
            x = ev.x
            y = ev.y
            left = 0F
            top = 0F
            right = width.toFloat()
            bottom = DpConverter.dpToPx(context, 70F).toFloat()
        } else {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            // getLocationOnScreen gives screen coordinates, so the raw event coordinates are used
            // here to compare in the same space.
            x = ev.rawX
            y = ev.rawY
            left = location[0].toFloat()
            top = location[1].toFloat()
            right = left + view.width
            bottom = top + view.height
        }

        // Bounds are inclusive: a holder at screen y 200 with height 150 accepts rawY 350 but not
        // 351.
        return x in left..right && y in top..bottom
    }

    fun bind() {
        val metrics = DisplayMetrics()
        // Without a scroller layout nothing is moved, and the screen sizes stay 0.
        if (mLimit.scrollerLayout == null)
            return
        mScrollerLayout = mLimit.scrollerLayout
        mRootView = mLimit.scrollContent ?: mScrollerLayout?.getChildAt(0)
        // Params and index are read before removal so this layout takes over the content's sizing
        // and place in scrollerLayout (-1, the end, when the content is not its direct child).
        val layoutParams = mRootView?.layoutParams
        val index = mScrollerLayout?.indexOfChild(mRootView) ?: -1
        (mRootView?.parent as? ViewGroup)?.removeView(mRootView)
        addView(mRootView)
        mScrollerLayout?.addView(this, index, layoutParams)
        // Metrics are filled only when a window was found in init().
        mWindow?.windowManager?.defaultDisplay?.getMetrics(metrics)
        mScreenHeight = metrics.heightPixels
        mScreenWidth = metrics.widthPixels
        // For example, a 2400 px tall screen gives 720.
        mSlideHeight = mScreenHeight * 0.3f
        mSlideWidth = mScreenWidth * 0.3f
    }

    override fun computeScroll() {
        // Returns true while a settle animation is running; invalidate() schedules another
        // computeScroll for the next frame.
        if (mViewDragHelper!!.continueSettling(true)) {
            invalidate()
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            isTouchOnSpecificChild = isTouchOnView(scrollHolder, event)
            if (mLimit.scrollContent != null) {
                // Recorded only when scrollContent is set; otherwise mStartHeight keeps its
                // earlier value, 0 at first.
                mStartHeight = mRootView?.top ?: 0
            }
        }
        return mViewDragHelper?.shouldInterceptTouchEvent(event) ?: false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        mViewDragHelper?.processTouchEvent(event)
        // Returning true keeps the MOVE and UP events coming to this layout after the DOWN.
        return true
    }

    inner class DragCallback : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            return isTouchOnSpecificChild
        }

        override fun getViewHorizontalDragRange(child: View): Int {
            // A non-zero range lets ViewDragHelper treat this axis as draggable even when the
            // touched children consume clicks.
            return mScreenWidth
        }

        override fun getViewVerticalDragRange(child: View): Int {
            return mScreenHeight
        }

        override fun clampViewPositionHorizontal(
            child: View,
            left: Int,
            dx: Int
        ): Int {
            // TOP and DOWN are the values at or above TOP, so both count as vertical.
            if (mDirection >= TOP) return 0 // vertical direction: do not change horizontal position
            return if (left >= 0) left else 0 // do not move past the left edge
        }

        override fun clampViewPositionVertical(
            child: View,
            top: Int,
            dy: Int
        ): Int {
            if (mDirection < TOP) return 0 // horizontal direction: do not change vertical position
            if (!mLimit.canDragDown()) return 0 //if disable drag down, do not handle on vertical
            // Dragging above the start is blocked: a proposed top of -40 becomes 0.
            return if (top >= 0) {
                top
            } else {
                0
            }
        }


        override fun onViewPositionChanged(
            changedView: View,
            left: Int,
            top: Int,
            dx: Int,
            dy: Int
        ) {
            // Only the content view counts; it reaches mScreenHeight when a settle toward
            // mScreenHeight completes.
            if (changedView == mRootView && top >= mScreenHeight) {
                when (mLimit) {
                    is Activity -> {
                        mLimit.finish()
                    }

                    is DialogFragment -> {
                        mLimit.dismissAllowingStateLoss()
                    }

                    is Dialog -> {
                        mLimit.dismiss()
                    }
                }
            }
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            when (mDirection) {
                LEFT -> {
                    if (releasedChild.left <= mSlideWidth) {
                        mViewDragHelper?.settleCapturedViewAt(0, 0)
                    } else {
                        mViewDragHelper?.settleCapturedViewAt(0, mScreenHeight)
                    }
                }

                RIGHT -> {
                    if (releasedChild.right <= mSlideWidth) {
                        mViewDragHelper?.settleCapturedViewAt(0, 0)
                    } else {
                        mViewDragHelper?.settleCapturedViewAt(0, mScreenHeight)
                    }
                }

                TOP -> {
                    // Returns before invalidate(), so no settle starts and the view stays where it
                    // was released.
                    if (!mLimit.canDragDown()) return

                    // yvel is in pixels per second. For a 2000 px tall view, a release at top 600
                    // or lower settles off screen, and so does top 500 with yvel 3500. Otherwise
                    // the view returns to mStartHeight.
                    if (releasedChild.top >= releasedChild.height * 0.3f || yvel > 3000) {
                        mViewDragHelper?.settleCapturedViewAt(0, mScreenHeight)
                    } else {
                        mViewDragHelper?.settleCapturedViewAt(0, mStartHeight)
                    }
                }

                DOWN -> {
                }

                else -> {
                }
            }

            invalidate()
        }
    }

    companion object {
        val LEFT = 0
        val RIGHT = 1
        val TOP = 2
        val DOWN = 3
    }

    init {
        // This block comes after all property declarations, so the assignments made in init() are
        // not overwritten by the properties' null initializers.
        init()
    }
}
