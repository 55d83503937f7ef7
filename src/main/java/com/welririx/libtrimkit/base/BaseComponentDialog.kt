package com.welririx.libtrimkit.base

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import com.welririx.libstyle.R
import unnamed.BaseDialog
import unnamed.OrientationUtils
import androidx.viewbinding.ViewBinding
import unnamed.WindowInsetsHelper
import unnamed.dpToPx

/**
 * 处理底部或者右侧弹窗Dialog
 * 横屏时为右侧 竖屏时为底部
 */
abstract class BaseComponentDialog<VB : ViewBinding>(
    context: Context,
    themeResId: Int = R.style.dialog
): BaseDialog(context, themeResId) , SlideLimit{

    private var _binding: VB? = null
    /**
     * Captured at construction and refreshed on every show().
     */
    private var isPortrait = OrientationUtils.isPortrait(context)

    private fun init() {
        // onCreate and show() both call init. The binding check makes the setup run only once per
        // binding. The binding must exist before initWindow, which reads mBinding.root.
        if (isLayoutInitialized()) return
        withGenericViewBinding()
        _binding?.root?.let { setContentView(it) }
        initWindow()
        initData()
        initView()
        initEvent()
    }

    @Suppress("UNCHECKED_CAST")
    private fun withGenericViewBinding() {
        //通过泛型获取ViewBinding
        val bindingClass = BindingTypeResolver.resolveViewBindingClass(javaClass, BaseDialog::class.java) as? Class<VB>
            ?: throw IllegalArgumentException("Unable to resolve ViewBinding generic for ${javaClass.name}")
        // Relies on the generated binding's static inflate(LayoutInflater).
        val inflateMethod = bindingClass.getDeclaredMethod(
            "inflate",
            LayoutInflater::class.java
        )
        _binding = inflateMethod.invoke(null, layoutInflater) as VB
    }

    fun dialogWindow() {
        // 根据方向设置对话框位置
        var gravity = Gravity.BOTTOM
        var width = WindowManager.LayoutParams.MATCH_PARENT
        var height = 0
        var animationStyle: Int
        if (isPortrait) {
            // 竖屏时显示在底部
            gravity = Gravity.BOTTOM
            animationStyle = R.style.DialogBottomToTopAnimation
            height = context.dpToPx(375f)
        } else {
            // 横屏时显示在右侧
            gravity = Gravity.END
            animationStyle = R.style.DialogRightToRightAnimation
            width = context.dpToPx(310f)
            height = WindowManager.LayoutParams.MATCH_PARENT
        }
        window?.apply {
            setLayout(width,height)
            setGravity(gravity)
            setBackgroundDrawableResource(android.R.color.transparent)
            setWindowAnimations(animationStyle)
            setDimAmount(0f)
            decorView.requestLayout()
        }
    }

    override fun dismiss() {
        // Dismiss failures are only printed. The binding is dropped unless reuse() is true, so the
        // next show() inflates again.
        runCatching {
            super.dismiss()
            if(reuse()) {
                // do nothing
            } else {
                dispose()
            }
        }.onFailure {
            it.printStackTrace()
        }
    }

    open fun onClose() {

    }

    /**
     * 是否重用
     * 如果需要重用需要重写后返回true
     */
    open fun reuse(): Boolean {
        return false
    }

    fun dispose() {
        _binding = null
    }

    open fun getDialogAnimation(): Int {
        return R.style.DialogBottomToTopAnimation
    }

    open fun initView() {}

    open fun initData() {}

    open fun initEvent() {}

    val mBinding: VB
        get() {
            return _binding?.let {
                return it
            } ?: throw IllegalArgumentException("没初始化Binding,请检查")
        }

    fun isLayoutInitialized() = _binding != null

    /**
     * 是否全屏Dialog 默认全屏
     */
    open fun isFullScreen(): Boolean {
        return true
    }

    open fun initWindow() {
        window?.let { window ->
            if (isFullScreen()) {
                val layoutParams = window.attributes
                layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                window.attributes = layoutParams
            } else {
                val layoutParams = window.attributes
                layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
                window.attributes = layoutParams
            }
            // The slide-back gesture is bound only when dragging is allowed in some direction.
            if(canDragDown() || canDragUp()) {
                SlideBackLayout(this, mBinding.root).bind()
            }
            window.setDimAmount(backgroundAlpha())
            window.setWindowAnimations(getDialogAnimation())
        }
    }

    open fun backgroundAlpha(): Float {
        return 1.0f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * 是否监听屏幕方向
     */
    open fun isOrientationListener(): Boolean {
        return true
    }

    override fun show() {
        isPortrait = OrientationUtils.isPortrait(context)
        if(isOrientationListener()){
            // The window stays not focusable until after super.show(). It regains focus only after
            // immersive mode is enabled.
            window?.let { window ->
                WindowInsetsHelper.setNotFocusable(window)
            }
        }
        init()
        super.show()
        if(isOrientationListener()) {
            window?.let { window ->
                WindowInsetsHelper.enableImmersiveMode(window)
                WindowInsetsHelper.clearNotFocusable(window)
            }
        }
    }

    fun isPortrait(): Boolean = isPortrait

    fun setPortrait(isPortrait: Boolean) {
        this.isPortrait = isPortrait
    }

}
