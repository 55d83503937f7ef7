/*
 * Shows a toast-like message over an Activity, with optional action text, in a full-width window
 * that is not dimmed and lets touches pass to the screen behind. initView fills in the message
 * and, only when clickText is non-empty, shows the action view and wires it to clickCallBack.
 * initWindow sizes and places the window, and calculateMarginRatio turns the status-bar or
 * navigation-bar height into the fractional vertical margin the window uses. verticalGravity
 * selects both the slide animation and the placement.
 */
package com.lorviro.trim_common_plugin.widget

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.welririx.libstyle.R
import com.welririx.libtrimkit.base.BaseComponentDialog
import com.lorviro.trim_common_plugin.databinding.CustomToastWithclickLayoutBinding
import java.lang.ref.WeakReference
import unnamed.DpConverter
import unnamed.ScreenUtils
import unnamed.WindowInsetsHelper

/**
 * 自定义吐司
 * @param tipsText 吐司文字内容
 * @param clickText 吐司按钮文字内容
 * @param verticalGravity 吐司垂直位置（如 Gravity.TOP、Gravity.BOTTOM）
 */
@Suppress("DEPRECATION")
class ToastDialog(
    context: Activity,
    private var tipsText: String? = "",
    private var clickText: String? = "",
    private var verticalGravity: Int,
    private val clickCallBack: (() -> Unit)? = null
) : BaseComponentDialog<CustomToastWithclickLayoutBinding>(context) {

    /**
     * Held weakly so the dialog does not keep the Activity reachable; calculateMarginRatio returns
     * 0 once the reference has been cleared.
     */
    private var activityRef: WeakReference<Activity>? = WeakReference(context)

    override fun isOrientationListener(): Boolean {
        return false
    }

    override fun getDialogAnimation(): Int {
        // Matched by exact value, so a combined gravity such as Gravity.TOP or'ed with
        // Gravity.START falls to the else branch and gets the bottom slide-in animation.
        return when (verticalGravity) {
            // 居中
            Gravity.CENTER -> R.style.DialogCenterToTopAnimation
            // 顶部：从顶部滑入
            Gravity.TOP -> R.style.DialogTopToBottomAnimation
            // 底部：从底部滑入
            Gravity.BOTTOM -> R.style.DialogBottomToTopAnimation
            // 其他：默认底部滑入
            else -> R.style.DialogBottomToTopAnimation
        }
    }

    override fun initView() {
        super.initView()
        mBinding.tvTips.setText(tipsText)

        // With a null or empty clickText, the action view keeps its layout-defined visibility and
        // gets no click listener, so clickCallBack can never fire.
        if (clickText.isNullOrEmpty()) return
        else mBinding.tvClickText.apply {
            visibility = View.VISIBLE
            setText(clickText)
            setOnClickListener {
                clickCallBack?.invoke()
            }
        }
    }

    /**
     * 更新吐司按钮文字
     */
    fun setButtonText(buttonText: String) {
        // Only the text changes; visibility and the click listener are set only in initView, so
        // calling this on a toast built without clickText does not make the button appear.
        mBinding.tvClickText.setText(buttonText)
    }

    override fun initWindow() {
        super.initWindow()
        val window = window
        if (window != null) {
            val params = window.attributes
            // 宽度占满屏幕，高度自适应
            params?.width = ViewGroup.LayoutParams.MATCH_PARENT
            params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // 设置位置
            params.gravity = verticalGravity or Gravity.CENTER_HORIZONTAL
            // 底部添加一点 margin（可选，如底部有导航栏防遮挡）
            val ratio = calculateMarginRatio(verticalGravity)
            // verticalMargin is a fraction of the screen height, not pixels, which is why a ratio
            // is computed; for CENTER or any other gravity it is 0.
            params.verticalMargin = ratio
            window.attributes = params
            // 允许触摸穿透
            window.apply {
                // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind,
                // and FLAG_NOT_FOCUSABLE keeps the toast from taking input focus, so the
                // underlying Activity stays usable while the toast shows.
                setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            or
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            or
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                )

                // 禁用dim
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
        setCancelable(true)
        // Outside touches must not dismiss the toast, because they are meant to reach the
        // Activity.
        setCanceledOnTouchOutside(false)
    }

    override fun backgroundAlpha(): Float {
        return 0.0f
    }

    override fun isFullScreen(): Boolean {
        return false
    }

    /**
     * 计算垂直边距占屏幕高度的比例
     * @param verticalGravity 垂直方向重力（如 Gravity.TOP、Gravity.BOTTOM 等）
     * @return 边距占屏幕高度的比例
     */
    private fun calculateMarginRatio(verticalGravity: Int): Float {
        // If the Activity is gone, the toast gets no extra margin instead of failing.
        val activity = activityRef?.get() ?: return 0f
        // Index 1 of the returned size is used as the screen height.
        val screenHeight = ScreenUtils.getScreenSize(activity)[1]
        val marginPx = when (verticalGravity) {
            Gravity.TOP -> {
                // 获取状态栏高度
                WindowInsetsHelper.getStatusBarHeight(activity)
            }

            Gravity.BOTTOM -> {
                // 获取底部导航栏高度 + 额外间距
                val bottomNavHeight = WindowInsetsHelper.getNavigationBarHeight(activity)
                val extraMargin = DpConverter.dpToPx(activity, 10f) // 转换为像素
                bottomNavHeight + extraMargin
            }

            else -> return 0f // 居中或其他模式不设置额外边距
        }

        // Example: a 72 px status bar on a 2400 px screen gives 0.03 for TOP; for BOTTOM, a 120 px
        // navigation bar plus 30 px of extra margin gives 150 / 2400 = 0.0625.
        return marginPx.toFloat() / screenHeight
    }

}
