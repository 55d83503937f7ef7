/*
 * Reports buffering and network statistics for whichever player engine the view currently holds,
 * and passes a maximum buffer size to the ijk engine. Each getter checks the media player's
 * runtime type on every call, reads that engine's counters, and returns zero when neither type
 * matches or the engine has no such value. The buffering flag is updated by the state controller's
 * callback, which is registered at construction, and can also be set directly.
 */
package com.lorviro.player.widget.controller

import com.lorviro.player.widget.controller.factory.PlayerFactory
import com.lorviro.player.widget.media.IjkVideoView
import com.lorviro.player.widget.media.exo.IjkExoMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class VideoBitrateController(val factory: PlayerFactory) : BaseController() {
    /**
     * Only the view is captured at construction; its mediaPlayer is read fresh on each call, so a
     * swapped player is picked up.
     */
    private var mIjkVideoView: IjkVideoView = factory.ijkVideoView
    private var isBuffering = false

    init {
        initListener();
    }

    private fun initListener() {
        factory.videoStateController().setOnBuffering {
            isBuffering = it;
        }
    }

    //播放中  网络缓存长度  深度缓存 的长度
    fun getCachedDuration(): Int {
        if (mIjkVideoView.mediaPlayer is IjkMediaPlayer) {
            val ijkMediaPlayer = mIjkVideoView.mediaPlayer as IjkMediaPlayer
            // Takes the smaller of the video and audio cached durations, each clamped to at least
            // 0, then divides by 1000 and truncates; e.g. 5200 and 3100 give 3.
            return (ijkMediaPlayer.videoCachedDuration.coerceAtLeast(0L).coerceAtMost(ijkMediaPlayer.audioCachedDuration.coerceAtLeast(0L)) / 1000).toInt()
        } else if (mIjkVideoView.mediaPlayer is IjkExoMediaPlayer) {
            // The Exo value is clamped at 0 but is not divided by 1000.
            return (mIjkVideoView.mediaPlayer as IjkExoMediaPlayer).bufferedDuration.coerceAtLeast(0)
        }
        return 0
    }

    /**
     * 获取当前是不是缓冲中
     */
    fun isBuffering(): Boolean {
        return isBuffering
    }

    fun setBuffering(isBuffering: Boolean){
        this.isBuffering = isBuffering;
    }

    /**
     * 缓冲速度 bps
     */
    fun getTcpSpeed(): Int{
        if (mIjkVideoView.mediaPlayer is IjkMediaPlayer) {
            val tcpSpeed = (mIjkVideoView.mediaPlayer as IjkMediaPlayer).tcpSpeed
            // An engine value of -1 is reported as 0.
            if (tcpSpeed == -1L) {
                return 0
            }
            // Multiplied by 8, e.g. 1000 becomes 8000.
            return tcpSpeed.toInt() * 8
        } else if (mIjkVideoView.mediaPlayer is IjkExoMediaPlayer) {
            // Capped at Int.MAX_VALUE before narrowing to Int.
            return (mIjkVideoView.mediaPlayer as IjkExoMediaPlayer).bandwidthEstimate.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
        return 0
    }

    fun getVideoCachedSize(): Int {
        if (mIjkVideoView.mediaPlayer is IjkMediaPlayer) {
            val ijkMediaPlayer = mIjkVideoView.mediaPlayer as IjkMediaPlayer
            // Sum of cached video and audio bytes; Exo players fall through to 0.
            return ijkMediaPlayer.videoCachedBytes.toInt() + ijkMediaPlayer.audioCachedBytes.toInt()
        } else if (mIjkVideoView.mediaPlayer is IjkExoMediaPlayer) {
            //todo 获取Exo播放器视频缓存大小
        }
        return 0
    }

    /**
     * 获取播放时，当前的帧率
     *
     * @return float Video output frames per second.
     */
    fun getVideoOutputFramesPerSecond(): Float {
        if (mIjkVideoView.mediaPlayer is IjkMediaPlayer) {
            return (mIjkVideoView.mediaPlayer as IjkMediaPlayer).videoOutputFramesPerSecond
        }
        // Non-ijk players always report 0.
        return 0.00f
    }

    fun setMaxBufferSize(playerMaxCachedSize: Long) {
        // Only the ijk engine receives the option; for other players the call does nothing.
        if (mIjkVideoView.mediaPlayer is IjkMediaPlayer) {
            (mIjkVideoView.mediaPlayer as IjkMediaPlayer).setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", playerMaxCachedSize)
        }
    }
}
