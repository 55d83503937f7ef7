/*
 * Provides a base DialogFragment that inflates its view binding by reflection and runs setup
 * through overridable hooks. onCreate applies a no-title style with themeResId, and onCreateView
 * resolves the concrete VB and inflates it. It then runs initWindow, initData, initView and
 * initEvent in that order and returns the binding root. The binding is held from inflation until
 * dispose, which dismiss calls unless reuse returns true, and mBinding throws outside that span.
 * isPortrait is seeded at construction and refreshed on configuration change, which also reapplies
 * initWindow.
 */
package com.welririx.libtrimkit.base

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.StyleRes
import androidx.fragment.app.DialogFragment
import androidx.viewbinding.ViewBinding
import com.welririx.libstyle.R
import unnamed.DpConverter
import unnamed.OrientationUtils

/**
 * 尽量不要让子类干预VB的初始化流程,如果干预了需要检查生命流程是否正常
 */
abstract class BaseFragmentDialog<VB : ViewBinding>(
    context: Context? = null,
    @field:StyleRes
    var themeResId: Int = R.style.dialog,
    private var isFullScreen: Boolean = true,
    private var isOrientationListener: Boolean = true,
) : DialogFragment(), DialogInterface.OnKeyListener {
    /**
     * Base full-screen dialog whose binding of type VB is inflated by reflection. A subclass must
     * name a concrete VB in its own supertype, or onCreateView throws. Without a context (the
     * no-argument form the system uses to recreate the fragment) mContext is the attached host.
     */
    val mContext: Context by lazy { context ?: requireContext() }
    /**
     * Null before onCreateView inflates it and again after dispose clears it.
     */
    private var _binding: VB? = null
    /**
     * Reading this before inflation or after dispose throws IllegalArgumentException, so every
     * hook that touches the binding must run after withGenericViewBinding.
     */
    val mBinding: VB
        get() = _binding
            ?: throw IllegalArgumentException("没初始化Binding,请检查")
    /**
     * Read only by dialogWindow to choose between the bottom sheet and side panel layouts.
     */
    var isPortrait = false

    /**
     * Walks this object's superclass chain up to DialogFragment to find the concrete VB, then
     * calls that class's static inflate(LayoutInflater) with a null receiver. A subclass that
     * leaves VB generic fails the requireNotNull.
     */
    private fun withGenericViewBinding() {
        // 手动调用就可以绕过泛型类型擦除
        val clazz = BindingTypeResolver.resolveViewBindingClass(
            javaClass,
            DialogFragment::class.java
        )
        requireNotNull(clazz) { "Unable to resolve ViewBinding generic for ${javaClass.name}" }
        val inflateMethod = clazz.getDeclaredMethod("inflate", LayoutInflater::class.java)
        @Suppress("UNCHECKED_CAST")
        _binding = inflateMethod.invoke(null, layoutInflater) as VB
    }

    init{
        // Initial value comes from the constructor's context, or the system's configuration without
        // one. onConfigurationChanged refreshes it later.
        isPortrait = OrientationUtils.isPortrait(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here because the dialog is created after onCreate; set any later,
        // the theme and no-title flag would not reach it.
        setStyle(STYLE_NO_TITLE,themeResId)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?  {
        // Inflation comes first because initWindow, initData, initView and initEvent may all read
        // mBinding.
        withGenericViewBinding()
        dialog?.setCanceledOnTouchOutside(true)
        initWindow()
        initData()
        initView()
        initEvent()
        return mBinding.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
    open fun getDialogAnimation() = R.style.DialogBottomToTopAnimation
    open fun initWindow(){
        dialog?.window?.apply {
            // When isFullScreen is false, the window keeps the size its theme gives it.
            if (isFullScreen){
                attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
                attributes?.height = WindowManager.LayoutParams.MATCH_PARENT
                // Reassigning the property passes the edited params back through setAttributes, so
                // the window applies the new size.
                attributes = attributes
            }
            // backgroundAlpha defaults to 1f, which is the strongest dim behind the dialog.
            setDimAmount(backgroundAlpha())
            //设置修饰动画-最好在创建完DialogFragment在进setWindowAnimations()
            setWindowAnimations(getDialogAnimation())
        }
    }
    open fun initData() {

    }
    open fun initView(){

    }
    open fun initEvent(){

    }
    /**
     * Nothing in this class calls this method. When called, portrait gives a full-width sheet at
     * the bottom whose height is 375 dp via DpConverter. Landscape gives a panel 310 dp wide and
     * full height at the end edge. Each layout uses its own slide animation, the overlay
     * background and no dim.
     */
    fun dialogWindow() {
        val animationStyle:Int
        val width: Int
        val height: Int
        if (isPortrait) {
            animationStyle =R.style.DialogBottomToTopAnimation
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = DpConverter.dpToPx(context,375f)//直接定一个固定值
            val gravity = Gravity.BOTTOM //适应竖屏动画
            dialog?.window?.apply {
                // 确保不会有额外的边距
                decorView.setPadding(0, 0, 0, 0)

                setLayout(width, height)
                setGravity(gravity)
                setBackgroundDrawableResource(R.color.fn_bg_overlay)
                setWindowAnimations(animationStyle)
                // 强制更新布局
                setDimAmount(0.0f)
                decorView.requestLayout()
            }
        } else {
            animationStyle =R.style.DialogRightToRightAnimation
            width = DpConverter.dpToPx(context,310f)
            height = ViewGroup.LayoutParams.MATCH_PARENT  //自适应全屏高度
            val gravity = Gravity.END  //适应横屏动画
            dialog?.window?.apply {
                // 确保不会有额外的边距
                decorView.setPadding(0, 0, 0, 0)
                setLayout(width, height)
                setGravity(gravity)
                setBackgroundDrawableResource(R.color.fn_bg_overlay)
                setWindowAnimations(animationStyle)
                // 强制更新布局
                setDimAmount(0.0f)
                decorView.requestLayout()
            }
        }
    }
    open fun onBack() {
        dismissAllowingStateLoss()
    }
    /**
     * Dismisses first, then drops the binding unless reuse is overridden to return true. After
     * that, mBinding throws until onCreateView inflates again.
     */
    override fun dismiss() {
        super.dismiss()
        if (!reuse()){
            dispose()
        }
    }
    /**
     * 复用实例?
     */
    open fun reuse(): Boolean {
        return false;
    }
    /**
     * 直接销毁实例,下次需要的话,得重新实例化一个
     */
    fun dispose() {
        _binding = null
    }
    /**
     * Only the back key is handled, and only when the event is null or not ACTION_DOWN. The press
     * returns false, while the release calls onBack and is consumed; any other key returns false.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event == null || event.action != KeyEvent.ACTION_DOWN){
                onBack()
                return true
            }
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // initWindow is reapplied here but dialogWindow is not, so a layout set through
        // dialogWindow keeps its old orientation until it is called again.
        isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
        initWindow()
    }
    open fun backgroundAlpha(): Float {
        return 1f
    }
}
