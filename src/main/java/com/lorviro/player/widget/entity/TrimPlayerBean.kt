package com.lorviro.player.widget.entity

/**
 * 内部播放上传参数封装
 * [playIndex] 默认播放的视频位置，即，当前选中的item
 * [PlayParameter] 当前的item列表
 */
data class TrimPlayerBean(
    val playIndex: Int,
    val PlayParameter: List<PlayParameter>
)
