package com.welririx.libtrimkit.base

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * By default iContext is null and vertical drag is disabled.
 */
interface SlideLimit {
    val iContext: Context?
        get() = null
    val scrollContent: View?
        get() = null
    val scrollerLayout: ViewGroup?
        get() = null
    fun canDragUp(): Boolean = false
    fun canDragDown(): Boolean = false

}
