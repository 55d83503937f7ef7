package com.lorviro.player.widget.entity

/**
 * Every field has a default, so PlayParameter() builds an entry with empty text and zero numbers.
 */
data class PlayParameter(
    var cover: String = "",      //视频封面
    var currentPosition: Long = 0,      //当前播放位置
    var duration: Long = 0,      //视频时长
    var size: Long = 0,      //视频大小
    var title: String = "",      //视频标题
    var url: String = "",      //视频地址
)
