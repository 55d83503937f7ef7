/*
 * Shows a Flutter page inside a dialog fragment built on the cached engine id, taking part in the
 * same engine handoff through ActivityTracker as the activity pages. In onResume, the last tracked
 * page releases the engine, then the dialog registers and takes it. When the dialog is destroyed
 * while being removed, it unregisters, releases the engine and hands it to the new last page.
 * Showing slides the content up from mMaxHeight while the overlay colour fades in. Closing, from
 * the tracker, the back key or an overlay tap, plays the reverse animation and dismisses when it
 * ends.
 */
package com.lorviro.trim_common_plugin.engine

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.welririx.libstyle.R
import com.welririx.libtrimkit.base.BaseAdaptPadFragmentDialog
import com.lorviro.trim_common_plugin.databinding.FlutterFragmentDialogV2Binding
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterView
import java.util.UUID
import unnamed.ActivityTracker
import unnamed.EngineCache
import unnamed.LogApiChannel
import unnamed.PlatformRouteType
import unnamed.RouteObserverManager
import unnamed.TabletDetector
import unnamed.WindowInsetsHelper

open class EngineFlutterDialogFragment protected constructor(context: Context) : BaseAdaptPadFragmentDialog<FlutterFragmentDialogV2Binding>(context), ActivityTracker.TrackedActivity {
    /**
     * This dialog's key in ActivityTracker.
     */
    private val dialogId: String = UUID.randomUUID().toString()
    /**
     * Built once for each dialog from EngineCache.ENGINE_ID and added to layoutFragment in
     * initView.
     */
    private val flutterFragment = FlutterFragment.withCachedEngine(EngineCache.ENGINE_ID).build<FlutterFragment>()
    /**
     * True while this dialog holds the engine. Because of it, releaseEngine acts only once when
     * both onDestroy and onDetach call it.
     */
    private var engineAttached = false
    private var enterAnimator: AnimatorSet? = null
    private var exitAnimator: AnimatorSet? = null
    private var animationDuration: Long = 0
    override fun getUuid(): String = dialogId

    /**
     * Releases the shared engine when another page takes it: plugins first, then the view.
     */
    override fun releaseEngine() {
        if (engineAttached) {
            engineAttached = false
            EngineCache.get()?.activityControlSurface?.detachFromActivity()
            flutterFragment.detachFromFlutterEngine()
        }
    }

    /**
     * Takes the shared engine: plugins on the host activity, then the view.
     */
    override fun takeEngine() {
        // Does nothing when no engine is cached. The safe cast skips the view binding while the
        // fragment has no FlutterView.
        EngineCache.get()?.let {
            engineAttached = true
            it.activityControlSurface.attachToActivity(flutterFragment.exclusiveAppComponent, lifecycle)
            (flutterFragment.view as? FlutterView)?.attachToFlutterEngine(it)
        }
    }

    /**
     * The exit animation ends by calling dismiss(), so the tracker's close also animates.
     */
    override fun close() {
        hideWithAnimation()
    }

    override fun backgroundAlpha(): Float = -1f

    override fun getBackgroundRes(): Int = R.color.fn_bg_overlay

    override fun getDialogAnimation(): Int = if (isPortrait) {
        com.lorviro.trim_common_plugin.R.style.DialogBottomToTopAnimation_onlyShow
    } else {
        R.style.DialogRightToRightAnimation
    }

    override fun getDialogHeight(): Int = ViewGroup.LayoutParams.MATCH_PARENT

    override fun getDialogWidth(): Int = ViewGroup.LayoutParams.MATCH_PARENT

    override fun getScrollContent(): View = mBinding.layoutFragment

    override fun getScrollHolderView(): View? = null

    override fun getScrollerLayout(): ViewGroup = mBinding.layoutContainer

    /**
     * Dialog-level cancel is turned off, so outside taps and back presses are handled here
     * instead: a container click runs the exit animation, and onBackKey decides whether to consume
     * the back key.
     */
    override fun initEvent() {
        super.initEvent()
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
        mBinding.layoutContainer.setOnClickListener { onOverlayClick(it) }
        dialog?.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
            return@OnKeyListener onBackKey(keyCode, event)
        })
    }

    override fun initView() {
        super.initView()
        childFragmentManager.beginTransaction().apply {
            add(mBinding.layoutFragment.id, flutterFragment)
        }.commit()
        mBinding.layoutFragment.layoutParams = mBinding.layoutFragment.layoutParams.apply { height = computeDialogHeight() }
        mBinding.layoutFragment.translationY = mMaxHeight.toFloat()
        animateShow()
    }

    override fun initWindow() {
        // Runs in onStart and on every configuration change, so size, gravity and bar settings
        // follow the current orientation. Tablets centre the dialog and other devices pin it to
        // the bottom.
        dialog?.window?.apply {
            attributes?.width = getDialogWidth()
            attributes?.height = getDialogHeight()
            setDimAmount(backgroundAlpha())
            // Reassigning the attributes makes the window apply the changed width and height.
            attributes = attributes

            setGravity(if (mIsTablet) Gravity.CENTER else Gravity.BOTTOM)
            WindowInsetsHelper.clearNotFocusable(this)

            WindowInsetsHelper.setNavigationBarColor(this)
            // Immersive mode is used only outside portrait on screens whose smallest width is
            // below 600dp.
            if (this@EngineFlutterDialogFragment.context?.resources?.configuration?.orientation != Configuration.ORIENTATION_PORTRAIT && !TabletDetector.isSmallestWidthAtLeast600(mContext)) WindowInsetsHelper.enableImmersiveMode(this)

            mBinding.layoutFragment.layoutParams = (mBinding.layoutFragment.layoutParams as FrameLayout.LayoutParams).apply {
                height = computeDialogHeight()
                width = computeDialogWidth()
                gravity = if (mIsTablet) Gravity.CENTER else Gravity.BOTTOM
            }
        }
    }

    /**
     * Dismisses at once, without the exit animation.
     */
    override fun onBack() {
        dismiss()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The style and window are reapplied so the dialog follows the new orientation.
        super.onConfigurationChanged(newConfig)
        updateDialogStyle()
        initWindow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, themeResId)
    }

    /**
     * A dialog being removed leaves the registry, releases the shared engine and hands it back to
     * the last tracked page.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isRemoving) {
            ActivityTracker.unregisterActivity(dialogId)
            releaseEngine()
            ActivityTracker.getLastActivity()?.takeEngine()
        }
    }

    override fun onDestroyView() {
        // The animators are cancelled with the view so their listeners stop writing to the
        // binding.
        super.onDestroyView()
        enterAnimator?.cancel()
        exitAnimator?.cancel()
        enterAnimator = null
        exitAnimator = null
    }

    /**
     * Releases the shared engine, also when the host goes with the dialog still shown.
     */
    override fun onDetach() {
        super.onDetach()
        releaseEngine()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    /**
     * The page holding the engine releases it before this dialog registers as the last tracked
     * one and takes it. Reading it after registering would return this dialog.
     */
    override fun onResume() {
        super.onResume()
        val currentActivity = ActivityTracker.getLastActivity()
        if (currentActivity != this) {
            currentActivity?.releaseEngine()
        }
        ActivityTracker.registerActivity(dialogId, this)
        takeEngine()
    }

    override fun onStart() {
        // Runs initWindow in onStart, once the dialog's window exists.
        super.onStart()
        initWindow()
    }

    private fun computeDialogHeight(): Int {
        // For example, a phone in landscape gets MATCH_PARENT, while portrait or a smallest width
        // of 600dp or more gets mMaxHeight.
        return if (TabletDetector.isSmallestWidthAtLeast600(mContext) || isPortrait) {
            mMaxHeight
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    private fun computeDialogWidth():Int{
        // Uses the same test as computeDialogHeight: it returns the base width, or MATCH_PARENT
        // for a small screen in landscape.
        return if (TabletDetector.isSmallestWidthAtLeast600(mContext) || isPortrait) {
            super.getDialogWidth()
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
    }
    private fun animateShow() {
        // - 背景从透明到遮罩颜色
        val bgAnimator = ValueAnimator.ofObject(
            ArgbEvaluator(),
            Color.TRANSPARENT,
            context?.resources?.getColor(R.color.fn_bg_overlay)
        ).apply {
            addUpdateListener {
                try {
                    mBinding.layoutContainer.setBackgroundColor(it.animatedValue as Int)
                } catch (_: IllegalArgumentException) {
                    // 出错时直接关闭弹框
                    dismiss()
                }
            }
        }
        // - 弹层从Y轴Dialog高度到原始位置0
        val translationAnimator = ValueAnimator.ofFloat(mMaxHeight.toFloat(), 0f).apply {
            addUpdateListener {
                try {
                    mBinding.layoutFragment.translationY = it.animatedValue as Float
                } catch (_: IllegalArgumentException) {
                    // 出错时直接关闭弹框
                    dismiss()
                }
            }
        }
        // The content fades from alpha 0 to 1 while it slides.
        val alphaAnimator =
            ObjectAnimator.ofFloat(mBinding.layoutFragment, "alpha", 0f, 1f)

        // All three animators run together for animationDuration. The set is stored so
        // onDestroyView can cancel it.
        enterAnimator = AnimatorSet().apply {
            playTogether(bgAnimator, translationAnimator, alphaAnimator)
            duration = animationDuration
            start()
        }
    }

    private fun hideWithAnimation() {
        // 已分离或正在移除时不执行
        if (isDetached || isRemoving) return
        // - 背景从遮罩颜色到透明
        val bgAnimator = ValueAnimator.ofObject(
            ArgbEvaluator(),
            context?.resources?.getColor(R.color.fn_bg_overlay),
            Color.TRANSPARENT
        ).apply {
            addUpdateListener {
                try {
                    mBinding.layoutContainer.setBackgroundColor(it.animatedValue as Int)
                } catch (_: IllegalArgumentException) {
                    // 出错时直接关闭弹框
                    dismiss()
                }
            }
        }
        // - 弹层从0到Y轴Dialog高度
        val translationAnimator = ValueAnimator.ofFloat(0f, mMaxHeight.toFloat()).apply {
            addUpdateListener {
                try {
                    mBinding.layoutFragment.translationY = it.animatedValue as Float
                } catch (_: IllegalArgumentException) {
                    // 出错时直接关闭弹框
                    dismiss()
                }
            }
        }
        val alphaAnimator = ObjectAnimator.ofFloat(mBinding.layoutFragment, "alpha", 1f, 0f)

        // dismiss() runs only when the animation ends, so the content stays visible until it has
        // slid out.
        exitAnimator = AnimatorSet().apply {
            playTogether(bgAnimator, translationAnimator, alphaAnimator)
            duration = animationDuration
            addListener(object :AnimatorListenerAdapter(){
                override fun onAnimationEnd(animation: Animator) {
                    dismiss()
                }
            })
            start()
        }

    }

    private fun onOverlayClick(v: View?) {
        hideWithAnimation()
    }

    private fun onBackKey(keyCode: Int, event: KeyEvent): Boolean {

        // Only ACTION_UP of the back key is handled, so each press closes once. The key is
        // consumed only on a BINDING_FLUTTER route with no overlay; otherwise false leaves it to
        // other handlers.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            // 当前路由为 BINDING_FLUTTER 且没有浮层时才消费返回事件
            val currentRouteSettings = RouteObserverManager.currentRoute
            if (currentRouteSettings?.type == PlatformRouteType.BINDING_FLUTTER && !RouteObserverManager.isOverlayShown) {
                hideWithAnimation()
                LogApiChannel.log("lmn","关闭")
                true
            } else {
                false
            }
        } else {
            false
        }
    }

}
