/*
 * Shows the given tracks in a popup list placed relative to a tapped view, along the bottom in
 * portrait or as a right-hand panel one third of the screen wide in landscape. Taps from the
 * adapter go to onClickStream, which moves the isChecked flag inside the shared dataList from the
 * previously checked entry to the tapped one, redraws the list and passes the tapped track to the
 * callback. The window appears only once show is called.
 */
package com.lorviro.player.widget.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorviro.player.R
import com.lorviro.player.widget.adapter.TrackAdapter
import com.lorviro.player.widget.entity.TrackBean
import unnamed.ValueConsumer

class TrackPopupWindow(
    context: Context,
    private val dataList: List<TrackBean>?,
    private val callback: ValueConsumer
) : PopupWindow(context) {
    private var adapter: TrackAdapter? = null

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.tirm_track_popup, null)
        //设置popupWindow的各种点击属性
        isFocusable = false // 设置的返回键失效
        isOutsideTouchable = true //设置外部可以点击
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))//设置连接系统的outside_touch

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.recycler_view_custom)
        // The adapter receives the same dataList, so flags changed in onClickStream show up after
        // notifyDataSetChanged.
        adapter = TrackAdapter(dataList) {
            onClickStream(it)
        }
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun onClickStream(item: TrackBean?) {
        val preChecked = dataList?.find { it.isChecked }
        // Matching ignores isChecked, since the tapped item's flag may differ from its list entry;
        // item!! throws if a null item arrives while dataList has entries.
        val current = dataList?.find {
            it.equalsIgnoreChecked(item!!)
        }
        // Tapping the entry that is already checked leaves everything unchanged and skips the
        // callback.
        if (preChecked != current) {
            preChecked?.isChecked = false
            current?.isChecked = true
            adapter?.notifyDataSetChanged()
            // A matched entry with trackId -1 becomes checked but is not reported; a tap that
            // matches no entry is still reported.
            if (current == null || current.trackId != -1) {
                callback.invoke(item)
            }
        }
    }

    fun show(view: View) {
        val metrics = DisplayMetrics()
        val wm = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        val fullHeight = metrics.heightPixels
        val screenWidth = metrics.widthPixels

        // 测量点击view在屏幕的y和x位置
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        if (view.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 设置点击的view在窗口的下方
            animationStyle = R.style.PopupAnimationBottom
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            // y is screen height minus the view's top, e.g. 2000 - 1500 = 500, measured up from
            // the bottom edge.
            showAtLocation(view, Gravity.BOTTOM, 0, fullHeight - location[1])
        } else {
            //设置在屏幕的右侧
            width = screenWidth / 3
            height = ViewGroup.LayoutParams.MATCH_PARENT
            animationStyle = R.style.PopupAnimationRight
            // x is screen width minus the view's left, e.g. 2400 - 2200 = 200, measured in from
            // the right edge.
            showAtLocation(view, Gravity.RIGHT, screenWidth - location[0], 0)//显示在屏幕的右侧
        }
    }
}
