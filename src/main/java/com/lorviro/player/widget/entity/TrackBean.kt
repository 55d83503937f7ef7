/*
 * Holds one audio or subtitle track; only isChecked is mutable, and equalsIgnoreChecked matches
 * tracks while disregarding it.
 */
package com.lorviro.player.widget.entity

data class TrackBean(
    val trackName: String = "", //音轨名称
    val language: String = "", //音轨语言
    val isAudio: Boolean, //音频还是字幕
    val trackId: Int = -1, //音轨id
    var isChecked: Boolean = false,//选中
    val codecName: String = "",
    val isDefault: Boolean = false,
    val isSupportSub: Boolean = false,
    val parseSubErrCode: Int = -1
){
    /**
     * isChecked 属性 忽略掉才比较相等 内容相等
     */
    fun equalsIgnoreChecked(other: TrackBean): Boolean {
        // Resetting isChecked on both copies lets data-class equality compare every other field.
        return this.copy(isChecked = false) == other.copy(isChecked = false)
    }
}
