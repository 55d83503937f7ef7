/*
 * Does the same width-class layout as the plain dialog for a fragment-hosted dialog: a centred
 * 375dp window on wide screens, and a full-width bottom sheet with slide handling on phones.
 * initView applies the background and height cap, and initWindow sizes and places the window, runs
 * the immersive-mode helpers and registers a layout listener. That listener re-applies both steps
 * when the smallest width crosses 600dp. onDestroyView removes the listener.
 * addKeyBordHeightChangeCallBack reports keyboard-driven bottom offsets to a caller-supplied
 * consumer.
 */
package com.welririx.libtrimkit.base

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat.Type.ime
import androidx.core.view.WindowInsetsCompat.Type.statusBars
import androidx.viewbinding.ViewBinding
import com.welririx.libstyle.R
import unnamed.ValueConsumer
import unnamed.ScreenUtils
import unnamed.TabletDetector
import unnamed.WindowInsetsHelper
import unnamed.dpToPx

open class BaseAdaptPadFragmentDialog<VB : ViewBinding>(
    context: Context? = null,
    themeId: Int = R.style.fragmentDialog
) : BaseFragmentDialog<VB>(context, themeId) , SlideLimit {

    var mOnLayoutChangeListener: OnLayoutChangeListener? = null
    var mMaxHeight: Int
    var mIsTablet: Boolean

    init {
        this.mMaxHeight = getMaxHeight(context)
        // Without a context this starts false; the layout listener corrects it on the first layout.
        this.mIsTablet = context != null && TabletDetector.isSmallestWidthAtLeast600(context)
    }

    fun addKeyBordHeightChangeCallBack(view: View,onAction: ValueConsumer) {
        // From Android R the value is reported on every frame of an inset animation. Earlier
        // versions report it only on each insets dispatch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            var posBottom = 0
            // DISPATCH_MODE_STOP keeps this animation callback from being passed on to child
            // views.
            view.setWindowInsetsAnimationCallback(object : WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_STOP) {
                override fun onProgress(insets: WindowInsets,animations: MutableList<WindowInsetsAnimation>): WindowInsets {
                    // The reported value is the keyboard bottom inset plus the status-bar bottom
                    // inset, for example 900 + 0 = 900.
                    posBottom = insets.getInsets(ime()).bottom + insets.getInsets(statusBars()).bottom
                    onAction(posBottom)
                    return insets
                }

            })
        } else {
            var posBottom = 0
            ViewCompat.setOnApplyWindowInsetsListener(view) { view, insets ->
                posBottom = insets.getInsets(ime()).bottom + insets.getInsets(statusBars()).bottom
                onAction(posBottom)
                insets
            }
        }
    }

    override fun canDragDown(): Boolean {
        return !mIsTablet
    }

    override fun getDialogAnimation(): Int {
        return R.style.DialogBottomToTopAnimation
    }

    open fun getDialogWidth(): Int {
        // This checks the live configuration rather than mIsTablet. requireContext throws if the
        // fragment is not attached.
        return if (TabletDetector.isSmallestWidthAtLeast600(requireContext())) {
            context.dpToPx(375f)
        } else ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun getIContext(): Context? {
        return context
    }

    open fun getMaxHeight(ctx: Context?): Int {
        val maxHeight = 675f
        return runCatching {
            ScreenUtils.getScreenSize(ctx)[1] - ScreenUtils.getStatusBarHeight()
        }.getOrDefault(ctx.dpToPx(maxHeight))
    }

    /**
     * The default is null, so subclasses that want drag handling on phones must supply the view to
     * slide.
     */
    open fun getScrollHolderView(): View? {
        return null
    }

    override fun getScrollerLayout(): ViewGroup? {
        return dialog?.window?.decorView as? ViewGroup
    }

    override fun initView() {
        super.initView()
        updateDialogStyle()
    }

    override fun initWindow() {
        // Before the fragment's dialog exists this does nothing, and it also returns when the
        // dialog has no window.
        dialog?.let { dialog ->
            val window = dialog.window ?: return
            val layoutParams = window.attributes
            layoutParams?.width = getDialogWidth()
            layoutParams?.height = getDialogHeight()
            window.setDimAmount(backgroundAlpha())
            window.attributes = layoutParams
            window.setGravity(if(mIsTablet) Gravity.CENTER else Gravity.BOTTOM)
            window.setWindowAnimations(getDialogAnimation())
            // The immersive-mode helpers run after the size, gravity and animation are set, on
            // every initWindow call, including re-runs from the listener.
            WindowInsetsHelper.enableImmersiveMode(window)
            WindowInsetsHelper.clearNotFocusable(window)
            // The listener is created once, so onDestroyView can remove the same instance.
            if (mOnLayoutChangeListener == null) {
                mOnLayoutChangeListener = OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                    if (mIsTablet != TabletDetector.isSmallestWidthAtLeast600(requireContext())) {
                        mIsTablet = TabletDetector.isSmallestWidthAtLeast600(requireContext())
                        updateDialogStyle()
                        initWindow()
                    }
                }
            }
            window.decorView.addOnLayoutChangeListener(mOnLayoutChangeListener)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mOnLayoutChangeListener?.let { lis ->
            dialog?.window?.decorView?.removeOnLayoutChangeListener(lis)
        }
    }

    fun updateDialogStyle() {
        // A subclass resource is used if one is given. Otherwise the root is explicitly
        // transparent so the window's own background shows through.
        if (getBackgroundRes() != 0) {
            mBinding.root.setBackgroundResource(getBackgroundRes())
        } else {
            mBinding.root.setBackgroundColor(Color.TRANSPARENT)
        }
        if (!mIsTablet) {
            mMaxHeight = getMaxHeight(context)
            SlideBackLayout(this, getScrollHolderView()).bind()
        } else {
            // Tablets cap the height at a fixed 675dp.
            val maxHeight = 675f
            mMaxHeight = context.dpToPx(maxHeight)
        }
    }

    open fun getBackgroundRes(): Int {
        return 0
    }

    open fun getDialogHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

}
