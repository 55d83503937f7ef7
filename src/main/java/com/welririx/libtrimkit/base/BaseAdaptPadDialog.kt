package com.welririx.libtrimkit.base

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat.Type.ime
import androidx.core.view.WindowInsetsCompat.Type.navigationBars
import androidx.core.view.WindowInsetsCompat.Type.systemBars
import com.welririx.libstyle.R
import unnamed.ScreenUtils
import unnamed.TabletDetector
import androidx.viewbinding.ViewBinding
import unnamed.dpToPx

/**
 * 适配平板的Dialog
 * */
open class BaseAdaptPadDialog<VB : ViewBinding>(
    mActivity: Context,
    themeId: Int = R.style.inputDialog
) : BaseComponentDialog<VB>(mActivity, themeId) {

    var mOnLayoutChangeListener: OnLayoutChangeListener? = null
    var mActivity: Context
    var mMaxHeight: Int
    var mIsTablet: Boolean

    init {
        this.mActivity = mActivity
        this.mMaxHeight = getMaxHeight(mActivity)
        this.mIsTablet = TabletDetector.isSmallestWidthAtLeast600(context)
    }

    /**
     * The listener is created once in initWindow and reused, so this removes the same instance
     * that was added to the decor view.
     */
    override fun dismiss() {
        super.dismiss()
        mOnLayoutChangeListener?.let { lis ->
            window?.decorView?.removeOnLayoutChangeListener(lis)
        }
    }

    override fun canDragDown(): Boolean = !mIsTablet

    override fun getDialogAnimation(): Int {
        return R.style.DialogBottomToTopAnimation
    }

    open fun getDialogWidth(): Int {
        // -1 is the value of MATCH_PARENT. Tablets get a fixed 375dp width; phones span the full
        // screen.
        return if (mIsTablet) context.dpToPx(375f) else -1
    }

    override fun getIContext(): Context {
        return context
    }

    open fun getMaxHeight(ctx: Context?): Int {
        val maxHeight = 675f
        // Screen height minus status bar height. If either lookup throws, the cap falls back to
        // 675dp. The fallback is computed even when the lookup succeeds.
        return runCatching {
            ScreenUtils.getScreenSize(ctx)[1] - ScreenUtils.getStatusBarHeight()
        }.getOrDefault(ctx.dpToPx(maxHeight))
    }

    open fun getScrollHolderView(): View {
        return mBinding.root
    }

    override fun getScrollerLayout(): ViewGroup? {
        return window?.decorView as? ViewGroup
    }

    override fun initView() {
        super.initView()
        updateDialogStyle()
    }

    override fun initWindow() {
        window?.let { window ->
            val layoutParams = window.attributes
            layoutParams?.width = getDialogWidth()
            layoutParams?.height = getDialogHeight()
            window.setDimAmount(backgroundAlpha())
            window.attributes = layoutParams
            // Tablets show the dialog centred; phones anchor it to the bottom as a sheet.
            window.setGravity(if(mIsTablet) Gravity.CENTER else Gravity.BOTTOM)
            window.setWindowAnimations(getDialogAnimation())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(true)
            } else {
                //设置让键盘弹出时推动页面
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
            if (mOnLayoutChangeListener == null) {
                // The listener compares the cached tablet flag with the current smallest width on
                // every layout. Only when the result flips does it redo the style and the window
                // setup.
                mOnLayoutChangeListener = OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                    if (mIsTablet != TabletDetector.isSmallestWidthAtLeast600(context)) {
                        mIsTablet = TabletDetector.isSmallestWidthAtLeast600(context)
                        updateDialogStyle()
                        initWindow()
                    }
                }
            }
            window.decorView.addOnLayoutChangeListener(mOnLayoutChangeListener)
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
                val systemBars = insets.getInsets(systemBars())
                // 获取导航栏的 Insets
                val navigationBars = insets.getInsets(navigationBars())

                // Bottom padding is the keyboard height while the keyboard is shown, otherwise the
                // navigation bar height. For example, ime 0 and nav 48 gives 48, while ime 800
                // gives 800 with nothing added for nav.
                val dp = insets.getInsets(ime()).bottom
                val posBottom = if (dp == 0) navigationBars.bottom else dp
                // The padding change is posted rather than applied inside the insets dispatch. A
                // failure is only printed.
                view.post {
                    runCatching {
                        view.setPadding(view.paddingLeft,
                            view.paddingTop,
                            view.paddingRight, posBottom)
                    }.onFailure { it.printStackTrace() }
                }
                // Insets are returned unconsumed, so child views still receive them.
                insets
            }
        }
    }

    open fun updateDialogStyle() {
        mBinding.root.setBackgroundResource(getBackgroundRes())
        // Phones use the screen-height cap and the slide-back gesture. Tablets use a fixed 675dp
        // cap and no gesture binding.
        if (!mIsTablet) {
            mMaxHeight = getMaxHeight(context)
            SlideBackLayout(this, getScrollHolderView()).bind()
        } else {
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

    fun isInMultiWindowMode(): Boolean {
        // Returns false when the stored context is not an Activity.
        return (mActivity as? Activity)?.let {
            return it.isInMultiWindowMode
        } ?: false
    }

    override fun show() {
        (mActivity as? Activity)?.let { activity ->
            if (activity.isDestroyed) return
            if (activity.isFinishing) return
        }
        super.show()
    }

}
