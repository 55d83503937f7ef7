/*
 * Provides a bottom-sheet variant of the base dialog. It inflates the binding by reflection from
 * the VB named in a subclass's supertype and runs the same hook sequence in onCreateView.
 * initWindow sizes the window to full height or wrap content according to isFullScreen().
 * initEvent forwards the sheet's cancel to an optional listener set through setOnCancelListener.
 * The binding is dropped on dismiss unless reuse returns true, and isLayoutInitialized reports
 * whether it is currently held.
 */
package com.welririx.libtrimkit.base

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.StyleRes
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.welririx.libstyle.R
import unnamed.DpConverter
import unnamed.OrientationUtils

open class BaseDragComponentDialog<VB : ViewBinding>(
    context: Context? = null,
    @field:StyleRes var themeResId: Int = R.style.dialog
) : BottomSheetDialogFragment(), DialogInterface.OnKeyListener {
    /**
     * Read at cancel time by the forwarder from initEvent, so it can be set before or after the
     * view exists; when it is null, cancels go nowhere.
     */
    var mCancelListener: DialogInterface.OnCancelListener? = null

    private var _binding: VB? = null

    val mBinding: VB
        get() = _binding
            ?: throw IllegalArgumentException("没初始化Binding,请检查")

    /**
     * True from inflation in onCreateView until dispose, which lets callers check before touching
     * mBinding, since mBinding would otherwise throw.
     */
    val isLayoutInitialized: Boolean
        get() = _binding != null

    var isPortrait = false

    /**
     * 是否拥有全面屏状态?
     */
    open fun isFullScreen():Boolean{
        // With the default true, initWindow stretches the window to match the parent in both
        // directions; returning false keeps the full width with a wrap-content height.
        return true
    }
    init{
        // Read once, from the constructor's context (the system's configuration without one).
        // Nothing in this class updates it on rotation, so dialogWindow() uses the orientation from
        // construction time.
        isPortrait = OrientationUtils.isPortrait(context)
    }


    /**
     * Uses the same resolution as the base dialog, but the walk stops at
     * BottomSheetDialogFragment, so VB must be bound in a class below it.
     */
    private fun withGenericViewBinding() {
        // 手动调用就可以绕过泛型类型擦除
        val clazz = BindingTypeResolver.resolveViewBindingClass(
            javaClass,
            BottomSheetDialogFragment::class.java
        )
        requireNotNull(clazz) { "Unable to resolve ViewBinding generic for ${javaClass.name}" }
        val inflateMethod = clazz.getDeclaredMethod("inflate", LayoutInflater::class.java)
        @Suppress("UNCHECKED_CAST")
        _binding = inflateMethod.invoke(null, layoutInflater) as VB
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE,themeResId)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding comes first so the later hooks can read mBinding.
        withGenericViewBinding();
        initWindow()
        initData()
        initView()
        initEvent()
        return mBinding.root
    }

    open fun getDialogAnimation() = R.style.DialogBottomToTopAnimation

    open fun initWindow(){
        dialog?.window?.apply {
            // Both branches fill the width; only the height differs.
            if (isFullScreen()) {
                //仅仅是全面屏下才撑开窗口,不然就适应
                attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
                attributes?.height = WindowManager.LayoutParams.MATCH_PARENT
                // Reassigning sends the edited params back through setAttributes so the window
                // resizes.
                attributes= attributes
            }else{
                attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
                attributes?.height = WindowManager.LayoutParams.WRAP_CONTENT
                attributes= attributes
            }

            setDimAmount(backgroundAlpha())
            //设置修饰动画-最好在创建完DialogFragment在进setWindowAnimations()

            setWindowAnimations(getDialogAnimation())
        }
    }

    open fun initEvent() {
        // The cast throws if the dialog is null or is not a BottomSheetDialog, so this method
        // needs the dialog that BottomSheetDialogFragment creates by default.
        val dialog = dialog as BottomSheetDialog
        //获取点击外部事件
        dialog.setOnCancelListener {
            // This replaces any cancel listener already set on the dialog. Cancels, such as a
            // touch outside or back, are passed on with the fragment's current dialog as the
            // argument.
            mCancelListener?.onCancel(this.dialog)
        }
    }

    open fun initData() {

    }

    open fun initView(){


    }

    /**
     * Same layouts as the base version but with a transparent background and no decor padding
     * reset. isPortrait here is the value from construction.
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
                setLayout(width, height)
                setGravity(gravity)
                setBackgroundDrawableResource(android.R.color.transparent)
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
                setLayout(width, height)
                setGravity(gravity)
                setBackgroundDrawableResource(android.R.color.transparent)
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

    override fun dismiss() {
      // Any Throwable from super.dismiss is printed and swallowed. In that case dispose is
      // skipped, so the binding stays held.
      try{
          super.dismiss()
          if (!reuse()){
              dispose()
          }
      }catch (e: Throwable){
          e.printStackTrace();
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
    fun setOnCancelListener(listener: DialogInterface.OnCancelListener) {
        mCancelListener = listener
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The press passes through unhandled, while the release, or a null event, calls onBack
            // and is consumed.
            if (event == null || event.action != KeyEvent.ACTION_DOWN){
                onBack()
                return true
            }
        }
        return false
    }
    open fun onClose() {

    }
    /**
     * Dim amount for initWindow: 0 leaves the screen behind undimmed and 1 dims it fully.
     */
    open fun backgroundAlpha():Float{
        return 1f
    }
    /**
     * 是否需要监听屏幕旋转?
     */
    open fun isOrientationListener():Boolean{

        return true
    }

}
