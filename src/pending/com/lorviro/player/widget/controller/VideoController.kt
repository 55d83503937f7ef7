/*
 * Wraps an IjkVideoView taken from the factory as a playback controller. It forwards play, pause,
 * path, track, render and option calls to the view, and records the play link and HLS time in a
 * VideoDataController so that a later replay can reuse them. It registers itself as the prepared
 * listener of the factory's state controller, so each prepare starts playback and attaches this
 * object as the codec error listener. A decoder switch changes the option, replays, and waits on a
 * state listener for PREPARED or ERROR; mIsSwitchingdecode blocks overlapping switches and gates
 * codec error handling. A paused live stream whose surface is rebuilt is replayed and paused again
 * once info code 3 arrives.
 */
package com.lorviro.player.widget.controller

import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import com.lorviro.player.R
import com.lorviro.player.widget.controller.factory.PlayerFactory
import com.lorviro.player.widget.controller.impl.IMediaCodecErrorToAvListener
import com.lorviro.player.widget.controller.impl.IVideoStateListener
import com.lorviro.player.widget.entity.TrackBean
import com.lorviro.player.widget.enums.VideoError
import com.lorviro.player.widget.enums.VideoPlayState
import com.lorviro.player.widget.media.IjkOption
import com.lorviro.player.widget.media.IjkVideoView
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.interfaces.IMediaCodecErrorListener
import unnamed.Condition

open class VideoController(val factory: PlayerFactory) : BaseController(), IMediaPlayer.OnPreparedListener,
    IMediaCodecErrorListener {
    /**
     * A concurrent queue, so listeners can be added or removed while onMediaCodecError iterates
     * over them.
     */
    private val mMediaCodecErrorListeners = ConcurrentLinkedQueue<IMediaCodecErrorToAvListener>()
    /**
     * Called with true after a confirmed switch to decoder type 2 and with false after a switch to
     * type 1; they are not called when a switch fails.
     */
    private val decoderSwitchListeners by lazy { arrayListOf<Condition>() }
    /**
     * This scope has its own Job, so cancelling it in onDestroy stops only the selectTrack work
     * launched here.
     */
    private val ioScope = CoroutineScope(Job() + Dispatchers.IO)
    /**
     * Set just before the replay in switchDecoder and cleared when the state listener sees
     * PREPARED or ERROR.
     */
    private var mIsSwitchingdecode = false
    internal var mIjkVideoView: IjkVideoView = factory.getIjkVideoView()
    private var mVideoData: VideoDataController = factory.videoDataController()

    init {
        initListener()
        // The surface callback only acts for a live stream that is paused; see
        // handleLivePausedSurfaceRebuild.
        mIjkVideoView.addOnSurfaceLifecycleListener { handleLivePausedSurfaceRebuild() }
    }

    override fun onDestroy() {
        super.onDestroy()
        factory.videoStateController().clearInternalListeners()
        try {
            // Cancellation errors are swallowed so that teardown continues.
            ioScope.cancel()
        } catch (e: Exception) {
        }
    }

    fun initListener() {
        factory.videoStateController().setOnPreparedListener(this)
    }

    override fun onPrepared(preparedPlayer: IMediaPlayer) {
        // Runs on every prepare, including the replays caused by the option setters and
        // switchDecoder.
        mIjkVideoView.startVideoInfo()
        mIjkVideoView.start()
        (mIjkVideoView.mediaPlayer as? IjkMediaPlayer)?.setOnMediaCodecErrorListener(this)
    }

    /**
     * Like the audio setters below, this does nothing when ijkOption is null; otherwise the change
     * takes effect only through the rePlay that follows.
     */
    fun setDolbyVision(dolbyVision: Int) {
        mIjkVideoView.ijkOption?.let {
            it.setDolbyVision(dolbyVision)
            mIjkVideoView.rePlay()
        }
    }

    fun setAudioPassthrough(audioPassthrough: Int) {
        mIjkVideoView.ijkOption?.let {
            it.setAudioPassthrough(audioPassthrough)
            mIjkVideoView.rePlay()
        }
    }

    /**
     * 设置音频输出
     */
    fun setAudioOutputType(outputType: Int) {
        mIjkVideoView.ijkOption?.let {
            it.setAudioOutput(outputType)
            mIjkVideoView.rePlay()
        }
    }

    open fun setIjkOption(option: IjkOption) {
        mIjkVideoView.setIjkOption(option)
    }

    fun setVideoPath(url: String, hlsTime: Int = 1, isSeek: Boolean = false): VideoController {
        // fnmov 协议处理
        val playUrl = if (mIjkVideoView.ijkOption.fnMovCacheKey.isNullOrEmpty()) url else "fnmov:$url"
        mVideoData.setFullPlayLink(playUrl)
        mVideoData.setHlsTime(hlsTime)
        mIjkVideoView.setVideoPath(playUrl, hlsTime, isSeek)

        return this
    }

    /**
     * 更新 fnmov 协议的 URL
     *
     * @param url 新的播放链接
     * @param headers HTTP 请求头（可选）
     */
    fun changeUrlFnmov(url: String, headers: Map<String, String>? = null) {
        // Builds one "key:value\r\n" line per pair and skips pairs with an empty key or value;
        // {"A" to "1", "B" to ""} gives "A:1\r\n", and a null map gives "".
        val headerString = buildString {
            headers?.forEach { (key, value) ->
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    append("$key:$value\r\n")
                }
            }
        }
        (mIjkVideoView.mediaPlayer as? IjkMediaPlayer)?.changeUrlFnmov(
            mIjkVideoView.ijkOption.fnMovCacheKey,
            url,
            headerString
        )
    }

    fun setRotation(rotation: Int) {
        // For example, 90 becomes 270 and picks render type 2, 0 stays 0 and picks type 1, and -90
        // becomes 90.
        val adjustedRotation = getAdjustRotation(rotation)
        if (adjustedRotation == 0) {
            setRenderType(1)
        } else {
            setRenderType(2)
        }
        mIjkVideoView.setPlayerRotation(adjustedRotation)
    }

    /**
     * Turns a positive clockwise angle into its complement of 360 and negates a negative or zero
     * angle.
     */
    private fun getAdjustRotation(rotation: Int): Int =
        if (rotation > 0) 360 - rotation else -rotation

    fun setRender(render: Int) {
        mIjkVideoView.setRender(render)
    }

    fun onPause(): VideoController {
        mIjkVideoView.pause()
        return this
    }

    fun onForcePause(): VideoController {
        mIjkVideoView.onForcePause()
        return this
    }

    fun onStart(): VideoController {
        mIjkVideoView.start()
        return this
    }

    fun setRenderType(renderType: Int) {
        mIjkVideoView.setRenderType(renderType)
    }

    /**
     * 选择音频轨道/字幕轨道
     * @param trackId 轨道id
     * @param isSeek 是否需要seek到当前位置
     */
    fun selectTrack(trackId: Int, isSeek: Boolean = false) {
        // Returns at once; the track change and the optional seek run on the IO scope, and errors
        // and the 10 second timeout are swallowed, so the caller gets no result.
        ioScope.launch {
            try {
                withTimeout(10000) {
                    withContext(Dispatchers.IO) {
                        try {
                            mIjkVideoView.selectTrack(trackId)
                            if (isSeek) {
                                // Seeking to the current position makes the player resume from
                                // where it is after the track change.
                                mIjkVideoView.seekTo(mIjkVideoView.currentPosition)
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    fun getTracks(isAudio: Boolean): MutableList<TrackBean> {
        return mIjkVideoView.getTrackInfo(isAudio)
    }

    val playUri: Uri?
        get() = mIjkVideoView.uri

    /**
     * Returns early if a switch is already under way or the player is not an IjkMediaPlayer; the
     * callback gets true only when the decoder reported after PREPARED matches the request.
     */
    open fun switchDecoder(
        isHardSolution: Boolean,
        callback: Condition? = null
    ) {
        if (mIsSwitchingdecode) {
            return
        }
        // Read before rePlay so that a paused video can be paused again once the replay is
        // prepared.
        val isPaused = factory.videoStateController().videoPlayState == VideoPlayState.STATE_PAUSED
        try {
            val mediaPlayer = mIjkVideoView.mediaPlayer
            if (mediaPlayer !is IjkMediaPlayer) {
                return
            }
            mIsSwitchingdecode = true
            mIjkVideoView.ijkOption?.setHardSolution(isHardSolution)
            mIjkVideoView.rePlay()
            // Registered after rePlay. It removes itself on the first PREPARED or ERROR and
            // ignores other states.
            factory.videoStateController().setStateListener(object : IVideoStateListener {
                override fun onStateChanged(state: VideoPlayState, error: VideoError?) {
                    if (state == VideoPlayState.STATE_PREPARED) {
                        val mediaPlayer = mIjkVideoView.mediaPlayer as IjkMediaPlayer
                        val currentDecoderType = mediaPlayer.getVideoDecoder()
                        // Type 1 is read as software and type 2 as hardware, the same mapping
                        // isVideoDecoder uses.
                        if (currentDecoderType == 1 && !isHardSolution) {
                            mVideoData.setHardSolution(false)
                            callback?.invoke(true)
                            decoderSwitchListeners.forEach {
                                it.invoke(false)
                            }
                        } else if (currentDecoderType == 2 && isHardSolution) {
                            mVideoData.setHardSolution(true)
                            callback?.invoke(true)
                            decoderSwitchListeners.forEach {
                                it.invoke(true)
                            }
                        } else {
                            // The player came up with a decoder other than the one requested, so
                            // mVideoData is left unchanged.
                            callback?.invoke(false)
                        }
                        if (isPaused == true) {
                            onPause()
                        }
                        factory.videoStateController().removeStateListener(this)
                        mIsSwitchingdecode = false
                    } else if (state == VideoPlayState.STATE_ERROR) {
                        callback?.invoke(false)
                        factory.videoStateController().removeStateListener(this)
                        mIsSwitchingdecode = false
                    }
                }
            })
        } catch (e: Exception) {
            callback?.invoke(false)
        }
    }

    /**
     * Replays only when the stream is live and the state is PAUSED; all other surface events are
     * ignored.
     */
    private fun handleLivePausedSurfaceRebuild() {
        if (!mIjkVideoView.ijkOption.isLiveStream() || factory.videoStateController()
                .videoPlayState != VideoPlayState.STATE_PAUSED
        ) {
            return
        }
        replayLiveAndPauseAfterFirstFrame()
    }

    fun replayLiveAndPauseAfterFirstFrame(): VideoController {
        // Returns unchanged when no play link has been stored, which is the case before any
        // setVideoPath call.
        val playUrl = mVideoData.getFullPlayLink() ?: return this
        val videoStateController = factory.videoStateController()
        // Declared lateinit so that each lambda can refer to itself and to the other when it
        // unregisters.
        lateinit var preparedListener: IMediaPlayer.OnPreparedListener
        lateinit var firstFrameListener: IMediaPlayer.OnInfoListener
        firstFrameListener = IMediaPlayer.OnInfoListener { _, what, _ ->
            if (what == 3) {
                videoStateController.removeInternalOnPreparedListener(preparedListener)
                videoStateController.removeInternalOnInfoListener(firstFrameListener)
                mIjkVideoView.pause()
            }
            false
        }
        // Starts playback on prepare so that a frame can be rendered before the pause.
        preparedListener = IMediaPlayer.OnPreparedListener {
            videoStateController.removeInternalOnPreparedListener(preparedListener)
            mIjkVideoView.start()
        }
        videoStateController.setInternalOnInfoListener(firstFrameListener)
        videoStateController.setInternalOnPreparedListener(preparedListener)
        // The stored link already carries any fnmov prefix, so it goes straight to the view with
        // the stored HLS time.
        mIjkVideoView.setVideoPath(playUrl, mVideoData.getHlsTime(), false)
        return this
    }

    /**
     * 是否是硬解
     */
    fun isVideoDecoder(): Boolean? {
        try {
            val mediaPlayer = mIjkVideoView.mediaPlayer
            if (mediaPlayer !is IjkMediaPlayer) {
                return null
            }
            val decodeType = mediaPlayer.getVideoDecoder()
            return when (decodeType) {
                1 -> false
                2 -> true
                else -> null
            }
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * The list is never cleared, so a listener stays registered for the life of this controller.
     */
    fun addDecoderSwitchListener(listener: Condition) {
        decoderSwitchListeners.add(listener)
    }

    fun addMediaCodecErrorListener(listener: IMediaCodecErrorToAvListener) {
        mMediaCodecErrorListeners.add(listener)
    }

    fun removeMediaCodecErrorListener(listener: IMediaCodecErrorToAvListener) {
        mMediaCodecErrorListeners.remove(listener)
    }

    /**
     * Does nothing unless the player is an IjkMediaPlayer.
     */
    fun flush() {
        if (mIjkVideoView.mediaPlayer is IjkMediaPlayer) {
            (mIjkVideoView.mediaPlayer as IjkMediaPlayer).flush()
        }
    }

    /**
     * Falls back only when the current decoder is type 2 and no switch is under way. The switch
     * starts first, then a toast is shown and every registered listener is notified.
     */
    override fun onMediaCodecError() {
        if (!mIsSwitchingdecode && isVideoDecoder() == true) {
            switchDecoder(false)
            Toast.makeText(factory.getContext(), factory.getContext().getString(R.string.trim_mediacodec_error_tips), Toast.LENGTH_SHORT).show()
            mMediaCodecErrorListeners.forEach {
                it.onMediaCodecError()
            }
        }
    }
}
