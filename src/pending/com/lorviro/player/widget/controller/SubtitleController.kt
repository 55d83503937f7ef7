/*
 * Routes the ijk player's subtitles to on-screen views. Text cues go to a TextView, PGS bitmap
 * cues go to an ImageView, and libass-rendered subtitles (ASS or other formats) go to a
 * transparent TextureView whose Surface is handed to the player. Play-state and subtitle-state
 * callbacks drive the flow: on prepare the listeners are registered and saved settings are
 * reapplied, and the libass-ready callback sets mInit, which adjustSubTitle needs before it pushes
 * font, position and offset. Player setting calls run in launch order on one background thread,
 * while view changes run on the main thread. mVideoData.subtitle is shared state, replaced through
 * copy() whenever the external file, font size or margin changes.
 */
package com.lorviro.player.widget.controller

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.children

import com.lorviro.player.widget.controller.factory.PlayerFactory
import com.lorviro.player.widget.controller.impl.IVideoStateListener
import com.lorviro.player.widget.entity.TrackBean
import com.lorviro.player.widget.enums.SubTitleType
import com.lorviro.player.widget.enums.SubtitleState
import com.lorviro.player.widget.enums.VideoError
import com.lorviro.player.widget.enums.VideoPlayState
import com.lorviro.player.widget.media.IVideoSizeChangeListener
import com.lorviro.player.widget.media.IjkVideoView
import com.lorviro.player.widget.util.PlatformUtil
import com.lorviro.player.widget.util.VideoUtil
import com.lorviro.player.widget.view.HorizontalLineView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.interfaces.IASSSubTitleListener
import tv.danmaku.ijk.media.player.interfaces.ISubtitleState

/**
 * One object receives video-size, play-state, libass bitmap and subtitle-state callbacks. The
 * factory must already provide the video view, data controller and context, because init reads
 * them at once.
 */
class SubtitleController(var factory: PlayerFactory) : BaseController(), IVideoSizeChangeListener, IVideoStateListener,  IASSSubTitleListener,
    ISubtitleState {

    companion object {
        /**
         * 计算安全的字幕画布尺寸：目标尺寸超过 [maxSize] 时等比缩放。
         */
        fun getSafeSubtitleCanvasSize(
            targetWidth: Int,
            targetHeight: Int,
            maxSize: Int
        ): Size {
            // Non-positive sizes are returned unchanged, and a non-positive maxSize applies no
            // cap.
            if (targetWidth <= 0 || targetHeight <= 0 || maxSize <= 0) {
                return Size(targetWidth, targetHeight)
            }

            // 原始分辨率已经没有超过限制，直接返回原分辨率
            if (maxSize >= max(targetWidth, targetHeight)) {
                return Size(targetWidth, targetHeight)
            }

            // 超出限制时需要进行等比缩放
            val aspectRatio = targetWidth.toFloat() / targetHeight.toFloat()
            // Landscape or square input clamps the width and derives the height from the aspect
            // ratio. For example, 3840x2160 with maxSize 1920 gives aspect 1.777…, width 1920 and
            // height (1920 / 1.777…).toInt() = 1080. The height is also capped at the original
            // height.
            var safeWidth = min(targetWidth, maxSize)
            var safeHeight = min((safeWidth / aspectRatio).toInt(), targetHeight)

            // Portrait input is recomputed from the height instead. For example, 1080x1920 with
            // maxSize 1280 gives height 1280 and width (1280 * 0.5625).toInt() = 720. Square input
            // stays on the width branch and becomes maxSize x maxSize.
            if (targetWidth < targetHeight) {
                safeHeight = min(targetHeight, maxSize)
                safeWidth = min((safeHeight * aspectRatio).toInt(), targetWidth)
            }

            return Size(safeWidth, safeHeight)
        }
    }

    /**
     * These are portrait reference values on an 812-unit canvas: line positions 200..675 and font
     * sizes 14..54. calculateSubTitleValue copies them into the mutable bounds below, or replaces
     * them with landscape or TV values.
     */
    private val DEFAULT_CANVAS_HEIGHT = 812.0
    private val DEFAULT_MAX_POSITION = 675.0
    private val DEFAULT_MIN_POSITION = 200.0
    private var DEFAULT_MAX_FONT_SIZE = 54.0
    private var DEFAULT_MIN_FONT_SIZE = 14.0

    /**
     * Working bounds are rewritten by every calculateSubTitleValue call, so they reflect only the
     * orientation of the most recent call.
     */
    private var MAX_FONT_SIZE = 54.0
    private var MIN_FONT_SIZE = 14.0
    private var MAX_POSITION = 675.0
    private var MIN_POSITION = 200.0

    private val TAG = "SubtitleController"
    private val fontFileName = "NotoFZ-Medium-final.ttf"

    /**
     * While this is false, onSubTitle drops every text and PGS cue. The libass overlay's
     * visibility is toggled separately through showOrHideAssSubtitle.
     */
    private var mIsShowSubTitle = true
    lateinit var mIjkVideoView: IjkVideoView
    lateinit var mVideoData: VideoDataController
    private var mContext: Context
    var mPgsIvSubtitle: ImageView
    var mTvSubtitle: TextView
    /** 覆盖层：绑定到 TextureView.Surface，用于 libass 字幕渲染 */
    private var overlayView: TextureView? = null
    /**
     * Wraps overlayView's SurfaceTexture and is released and recreated whenever a new texture
     * appears. overlayBound records whether this surface was passed to the player with
     * setSubtitleSurface. It is reset to false on every surface change so that
     * attachOverlayIfReady binds again.
     */
    private var overlaySurface: Surface? = null
    private var surfaceTextureListener: TextureView.SurfaceTextureListener? = null
    private var overlayBound = false

    private var mSubtitleBaseLine: HorizontalLineView
    /**
     * mSubtitleBaseLineMargin is the horizontal inset of the guide line on each side.
     * mSubtitleMargin is the bottom margin in pixels shared by the text view, the PGS view and the
     * guide line.
     */
    private var mSubtitleBaseLineMargin = 0
    private var mSubtitleMargin = 0

    /**
     * Subtitle script resolution. The stream size seeds it only while it is unset, and the libass
     * state callbacks overwrite it whenever they report positive values. It drives the overlay
     * aspect and the canvas size.
     */
    private var mSubtitleResX = 0

    private var mSubtitlePosition = 0

    /**
     * Volatile because player callbacks write it and the main thread reads it when checking
     * whether a parsed cue is still current.
     */
    @Volatile
    var mSubTitleType: SubTitleType? = null

    private var mIsMovePosition = false
    // 刷新主线程，做一些更新 UI 的操作
    var mHandler = Handler(Looper.getMainLooper())

    /** 全局 pgs 控件缩放，默认 1 */
    private var pgsScale = 1f

    private var mSubtitleResY = 0
    /**
     * The Subtitle last passed to adjustSubTitle. The next call compares against it to decide
     * whether the shown text or PGS cue must be hidden.
     */
    private var mLastSubtitle: Subtitle? = null
    /**
     * Set only by the libass state callbacks. Until then adjustSubTitle only positions PGS and
     * returns before pushing any settings to libass.
     */
    @Volatile
    private var mInit = false
    /**
     * Replaced by every addExternSubtitle call, so only the latest caller hears success, failure
     * or render-ready. The re-add during prepare installs an empty lambda here.
     */
    private var mExternSubtitleCallBack: ((SubtitleState) -> Unit)? = null
    var mFontPath: String? = null
    /**
     * The bitmap of the current PGS cue. It is recycled and recreated on each new cue, and its
     * size drives checkAndUpdatePgsDisplaySize.
     */
    var subTitleBitmap: Bitmap? = null
    /**
     * Text size in pixels, converted to sp whenever it is applied to mTvSubtitle.
     */
    private var mTextSize = 40
    private var mScreenHeight = 0f
    /**
     * Together with mLastStartT this forms a pausable hide timer. mRemainDur holds the
     * milliseconds left before hideR runs, and mLastStartT holds elapsedRealtime when the timer
     * last started. Pause subtracts the elapsed time and play reposts the remainder.
     */
    var mRemainDur: Long = 0
    var mLastStartT: Long = 0
    private var mTimeOffset = 0  // 单位毫秒
    /** 判断当前的字幕类型是否是 [expectedType] */
    internal fun isSubtitleTypeValid(expectedType: SubTitleType?): Boolean = mSubTitleType == expectedType


    /** 是否是 libass 渲染的 ASS 字幕 */
    fun isAssSubtitle(): Boolean {
        return mSubTitleType == SubTitleType.IJKFFSubtitleTypeAssBitmap
    }

    /** 是否由 libass 渲染（ASS 字幕或其他位图字幕） */
    fun isLibAssSubtitle(): Boolean {
        return isAssSubtitle() || isLibOtherSubtitle()
    }

    /** 是否是由 libass 渲染的非 ASS 字幕 */
    fun isLibOtherSubtitle(): Boolean {
        return mSubTitleType == SubTitleType.IJKFFSubtitleTypeLibOtherBitmap
    }

    /**
     * Orientation seen by the last adjustSubTitle call. It is compared against the next call to
     * detect rotation and is reused by overlay sizing and PGS positioning.
     */
    internal var mIsPortrait: Boolean
    val getSubtitleMargin: Int
        get() = mSubtitleMargin

    val getSubtitleTextSize: Int
        get() = mTextSize
    val getSubtitleTimeOffset: Int
        get() = mTimeOffset

    /**
     * Reused buffer for getLocationOnScreen, so no array is allocated on each margin check.
     */
    private val subtitleLoc: IntArray by lazy { IntArray(2) }
    /**
     * 20 dp in pixels. It is the lowest margin setMoveMarginV allows and the gap between the
     * subtitle bottom and the guide line.
     */
    private val mLineMargin: Int by lazy { VideoUtil.dip2px(mContext, 20f) }
    /** 到时隐藏 pgs 字幕 */
    val hideR: Runnable by lazy {
        // Zeroing mRemainDur tells the pause and play handling that no hide is pending.
        Runnable {
            mPgsIvSubtitle.visibility = View.GONE
            mRemainDur = 0
        }
    }
    /** 以底部中点为 pgs 字幕的缩放中心 */
    val updatePgsPivotR: Runnable by lazy {
        // A bottom-centre pivot means scalePgsSize grows the image upward and sideways while its
        // bottom edge stays on the margin.
        Runnable {
            mPgsIvSubtitle.pivotX = mPgsIvSubtitle.width / 2f
            mPgsIvSubtitle.pivotY = mPgsIvSubtitle.height.toFloat()
        }
    }

    /** 字幕设置专用的单线程调度器 */
    private val subtitleDispatcher = Executors.newSingleThreadExecutor { r -> Thread(r, "SubtitleSettingThread") }
        .asCoroutineDispatcher()

    /**
     * SupervisorJob keeps one failing player call from cancelling later ones, and the single
     * thread runs the calls in the order they were launched. onDestroy cancels the scope and
     * closes the dispatcher.
     */
    private val subtitleScope = CoroutineScope(subtitleDispatcher + SupervisorJob())

    /**
     * The lateinit fields are assigned before initEvent, because callbacks may arrive as soon as
     * it registers. The views created here are not attached until setSubtitleView. mScreenHeight
     * is read only here.
     */
    init {
        mIjkVideoView = factory.getIjkVideoView()
        mVideoData = factory.videoDataController()
        mContext = factory.getContext()

        mPgsIvSubtitle = ImageView(mContext)
        mTvSubtitle = TextView(mContext)

        mSubtitleBaseLine = HorizontalLineView(mContext)
        mSubtitleBaseLineMargin = VideoUtil.dip2px(mContext, 100f)
        mScreenHeight = VideoUtil.getScreenHeight(mContext).toFloat()

        mIsPortrait = VideoUtil.isPortrait(mContext)

        initEvent()

    }
    /**
     * Teardown runs in this order. The external subtitle is closed and its record cleared, all
     * views are hidden, and pending handler posts such as hideR are dropped. Then the scope and
     * dispatcher are shut down so no more player calls run, and finally the listeners are detached
     * from the player. Errors from cancel or close are ignored.
     */
    override fun onDestroy() {
        closeSubtitle()
        setSubtitleGone()
        mHandler.removeCallbacksAndMessages(null)

        try {
            subtitleScope.cancel()
            subtitleDispatcher.close()
        }catch (_:Exception){}
        (mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer)?.setASSSubTitleListener(null)
        clearStateListener()
    }

    private fun initEvent() {
        factory.videoStateController().setStateListener(this).setOnSizeChangedListener(this)
    }

    override fun onVideoSizeChanged(streamWidth: Int, streamHeight: Int, displayWidth: Int, displayHeight: Int) {
        // The stream size is used only when libass has not reported a resolution, so a libass
        // resolution always takes precedence.
        if (mSubtitleResX <= 0 || mSubtitleResY <= 0) {
            mSubtitleResX = streamWidth
            mSubtitleResY = streamHeight
        }
        checkAndUpdateAssDisplaySize()
        checkAndUpdatePgsDisplaySize()
    }

    /**
     * Reapplies the saved Subtitle settings after prepare, after libass is ready and on rotation.
     * Switching to a different subtitle hides the current text or PGS cue. PGS is repositioned
     * even before mInit is set. The later steps push font scale, font size, line position (phone
     * only) and time offset (external files only) to libass.
     */
    fun adjustSubTitle(mSubTitle: Subtitle?, isPortrait: Boolean) {
        if (!isSameSubtitle(mSubTitle, mLastSubtitle)) {
            setSubtitleGone()
        }

        // PGS 字幕存在则实时调整其在屏幕中的位置。
        if(mSubTitleType == SubTitleType.IJKFFSubtitleTypePGSBitmap || mVideoData.subtitle.isPgs == true){ pgsBitmapPosition(mSubTitle, isPortrait)}

        // 记录横竖屏是否发生切换
        val isOrientationChanged = mIsPortrait != isPortrait
        mIsPortrait = isPortrait
        if (!mInit) {
            return
        }

        calculateSubTitleValue(mSubTitle, isPortrait) { fontScale, subTitlePosition, timeOffset ->
            if (PlatformUtil.isPhonePlatform()) {
                setLinePosition(subTitlePosition)
            } // 全局字幕大小调整。
            setFontScale(fontScale)
            // The size passed here is the minimum chosen by calculateSubTitleValue: 14 in
            // portrait, 34 in landscape, or 28 on TV.
            setFontSize(MIN_FONT_SIZE.toInt())
            if(mSubTitle?.isExternal == true) { setSubtitleTimeOffset( timeOffset       ) }
            Log.d(TAG, "adjustSubTitle: fontScale=$fontScale subTitlePosition=$subTitlePosition")
        }

        // 横竖屏切换时延迟更新，等待布局完成
        if (isOrientationChanged) {
            // Any later setSubtitleGone call or new PGS cue removes all handler posts, which would
            // also cancel this delayed resize.
            mHandler.postDelayed({
                checkAndUpdateAssDisplaySize()
            }, 100)
        } else {
            checkAndUpdateAssDisplaySize()
        }
        mLastSubtitle = mSubTitle
    }

    /**
     * A null subtitle means the callback never runs, so callers change nothing. As a side effect
     * the method rewrites the MAX_ and MIN_ bounds for the given orientation.
     */
    private fun calculateSubTitleValue(mSubTitle: Subtitle?, isPortrait: Boolean, callback: (Int, Int, Int) -> Unit) {
        mSubTitle?.let {
            if (isPortrait) {
                MAX_POSITION = DEFAULT_MAX_POSITION
                MIN_POSITION = DEFAULT_MIN_POSITION
                MAX_FONT_SIZE = DEFAULT_MAX_FONT_SIZE
                MIN_FONT_SIZE = DEFAULT_MIN_FONT_SIZE
            } else {
                MAX_POSITION = DEFAULT_CANVAS_HEIGHT
                MIN_POSITION = VideoUtil.dip2px(mContext, 10.0f).toDouble()
                MAX_FONT_SIZE = DEFAULT_MAX_FONT_SIZE * 3
                MIN_FONT_SIZE = 34.0
            }
            if (PlatformUtil.isTvPlatform()) {
                MIN_FONT_SIZE = 28.0
            }

            //大小屏下的 Y 轴调整值。
            val yChangeStep = (MAX_POSITION - MIN_POSITION) / 100
            // Ratio of the largest to the smallest font: 54 / 14 ≈ 3.857 in portrait, and 162 / 34
            // ≈ 4.765 in landscape.
            val ty = MAX_FONT_SIZE / MIN_FONT_SIZE

            // On phones the scale grows from 100. For example, in portrait with fontScale 50:
            // (385.7 - 100) / 100 * 50 = 142.86, truncated to 142, plus 100 gives 242. Other
            // platforms pass the stored scale through, and values below SMALL fall back to NORMAL.
            val fontScale = if (PlatformUtil.isPhonePlatform()) {
                //手机端按字号比例换算缩放值，从 100 起算。
                ((ty * 100 - 100) / 100 * mSubTitle.fontScale).toInt() + 100
            } else if (mSubTitle.fontScale >= FontScale.SMALL.scale) {
                mSubTitle.fontScale
            } else {
                FontScale.NORMAL.scale
            }

            //大小屏下的 Y 轴调整值运算公式。
            val subTitlePosition = if (isAssSubtitle()) {
                mSubTitle.position
            } else {
                Math.rint((yChangeStep * mSubTitle.position + MIN_POSITION) / DEFAULT_CANVAS_HEIGHT * 100).toInt()
            }

            // 时间偏移量由秒换算为毫秒
            val timeOffset = (mSubTitle.timeOffset * 1000).toInt()

            callback.invoke(fontScale, subTitlePosition, timeOffset)
        }
    }

    /**
     * Only a thrown exception reports failure directly. Success, failure or readiness from the
     * player arrive later through onSubtitleState. The path is recorded whenever the call does not
     * throw, even when the player is not an IjkMediaPlayer and the call is skipped, so a later
     * prepare re-adds it.
     */
    fun addExternSubtitle(filePath: String, key: String, languageCode: String, onCallback: (SubtitleState) -> Unit) {
        mExternSubtitleCallBack = onCallback
        try {
            (mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer)?.addExternSubtitle(filePath, key)
            // 记录当前已挂载的外挂字幕信息
            mVideoData.subtitle = mVideoData.subtitle.copy(filePath = filePath, key = key, languageCode = languageCode)
        } catch (e: Exception) {
            mExternSubtitleCallBack?.invoke(SubtitleState.IJK_MSG_EXTERNAL_SUBTITLE_FAILED)
        }
    }

    /**
     * Copies the font only when no cached file exists. Later calls return the existing path. The
     * copy goes to a temporary file renamed when complete, so a failed copy is retried next time.
     */
    private fun copyFontFromAssetsToCache(): String {
        val assetManager = mContext.assets
        val cacheDir = mContext.cacheDir
        val fontFile = File(cacheDir, fontFileName)

        if (!fontFile.exists()) {
            val tempFile = File(cacheDir, "$fontFileName.tmp")
            assetManager.open(fontFileName).use { inputStream ->
                FileOutputStream(tempFile).use { outputStream ->
                    val buffer = ByteArray(1024)
                    var length: Int
                    while (inputStream.read(buffer).also { length = it } > 0) {
                        outputStream.write(buffer, 0, length)
                    }
                    outputStream.flush()
                }
            }
            tempFile.renameTo(fontFile)
        }

        return fontFile.path
    }

    fun clearStateListener() {
        (mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer)?.setOnSubtitleState(null)
    }

    /**
     * The views are hidden only if the player call returns without throwing.
     */
    fun closeExternSubtitle() {
        try {
            (mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer)?.closeExternSubtitle()
            setSubtitleGone()
        } catch (_: Exception) {
        }
    }

    /**
     * With bottom gravity, the on-screen top plus the current bottom margin is roughly the
     * parent's bottom minus the view height. Capping against that keeps the view's top about 50 dp
     * below the screen top. The calculation uses positions from the last layout pass.
     */
    private fun getValidMargin(srcMargin: Int, layoutParams: FrameLayout.LayoutParams): Int {
        mPgsIvSubtitle.getLocationOnScreen(subtitleLoc)
        return min(srcMargin, subtitleLoc[1] + layoutParams.bottomMargin - VideoUtil.dip2px(mContext, 50f))
    }

    /**
     * Only the first stream supplies codec and language, and empty strings are used when they are
     * absent. The method returns null when the player reports no stream list.
     */
    fun getLocalMediaFileMeta(filePath: String): TrackBean? {
        val localSubtitleFileMeta = (mIjkVideoView.getMediaPlayer() as IjkMediaPlayer).getLocalSubtitleFileMeta(filePath)
        if (localSubtitleFileMeta?.mStreams != null) {
            val meta = localSubtitleFileMeta.mStreams.firstOrNull()
            val codecName = meta?.mCodecName ?: ""
            val language = meta?.mLanguage ?: ""
            return TrackBean(
                language = language,
                isDefault = false,
                codecName = codecName,
                isSupport = localSubtitleFileMeta.isSupportSub
            )
        }
        return null
    }

    /**libass 字幕矫正*/
    private fun checkAndUpdateAssDisplaySize() {
        // ASS keeps the display height and takes its width from the script's aspect ratio. For
        // example, on a 1920x1080 display a 640x480 script gives 1080 * 1.333 = 1440 wide. Without
        // known sizes ASS falls to 0x0 and nothing changes. Non-ASS landscape uses the video
        // display size, and all other cases use the full screen size.
        var assDisplayWidth = mIjkVideoView.getDisplayWidth()
        var assDisplayHeight = mIjkVideoView.getDisplayHeight()

        if (isAssSubtitle()) {
            if (assDisplayWidth > 0 && assDisplayHeight > 0 && mSubtitleResX > 0 && mSubtitleResY > 0) {
                assDisplayWidth = (assDisplayHeight * (1f * mSubtitleResX / mSubtitleResY)).toInt()
            }else{
                assDisplayWidth = 0
                assDisplayHeight = 0
            }
        } else if (!mIsPortrait && assDisplayWidth > 0 && assDisplayHeight > 0) {
            // 横屏且已有显示尺寸时沿用视频显示尺寸
        } else {
            assDisplayWidth = VideoUtil.getScreenWidth(mContext)
            assDisplayHeight = VideoUtil.getScreenHeight(mContext)
        }

        if (assDisplayWidth > 0 && assDisplayHeight > 0) {
            val lp = overlayView?.layoutParams
            // An unchanged size returns early, so no relayout happens. A real resize fires
            // onSurfaceTextureSizeChanged, which recomputes the libass canvas.
            if (lp != null && lp.width == assDisplayWidth && lp.height == assDisplayHeight) {
                return
            }
            overlayView?.layoutParams?.width = assDisplayWidth
            overlayView?.layoutParams?.height = assDisplayHeight
            overlayView?.requestLayout()
        }
    }

    // region 3. common

    private fun isSameSubtitle(subtitle1: Subtitle?, subtitle2: Subtitle?): Boolean {
        // Two external subtitles compare by file path, and any other pair compares by guid.
        // TextUtils.equals treats two null guids as equal.
        return if(subtitle1?.isExternal == true && subtitle2?.isExternal == true) subtitle1.filePath == subtitle2?.filePath  else  TextUtils.equals(subtitle1?.subtitleGuid , subtitle2?.subtitleGuid)

    }
    // endregion

    // region 4. open and close siginal subtitle
    fun openOrCloseBuiltInSubtitle(isOpen: Boolean) {
        // Opening clears the external record so a later prepare does not re-add that file. Closing
        // hides the text and PGS cues. The overlay is toggled only when the current type is
        // rendered by libass.
        mIsShowSubTitle = isOpen
        // 打开内置字幕时清空外挂字幕的路径、编号与语种记录
        if (isOpen) { mVideoData.subtitle =   mVideoData.subtitle.copy(filePath = null, key = null, languageCode = null) }
        else { setSubtitleGone() }
        if (isLibAssSubtitle()) { showOrHideAssSubtitle(isOpen) }
    }

    internal fun showOrHideAssSubtitle(show: Boolean) {
        overlayView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Hides the overlay whatever the current type is, and stops text and PGS cues through
     * mIsShowSubTitle.
     */
    fun closeSubtitle() {
        // 关闭字幕时清空字幕路径、编号与语种
        mVideoData.subtitle =   mVideoData.subtitle.copy(filePath = null, key = null, languageCode = null)
        closeExternSubtitle()
        mIsShowSubTitle = false
        showOrHideAssSubtitle(false)
    }

    /**
     * Does not restore any external record. Text and PGS views reappear only when the next cue
     * arrives.
     */
    fun openSubTitle() {
        mIsShowSubTitle = true
        if (isLibAssSubtitle()) { showOrHideAssSubtitle(true) }
    }
    // endregion

    // region 5. ass and subtitle init
    private fun hasFontFile(): Boolean {
        // Looks for the font among the top-level asset entries.
        val fonts = mContext.assets.list("")
        return fonts?.contains(fontFileName) ?: false
    }

    /** 将字幕控件添加到视频根布局，并在有内置字体时为 libass 设置字体 */
    @Throws(IOException::class)
    fun setSubtitleView(videoRoot: ViewGroup) {
        mTvSubtitle.textSize = VideoUtil.px2sp(videoRoot.context, mTextSize.toFloat()).toFloat()
        mTvSubtitle.setTextColor(Color.WHITE)
        mTvSubtitle.gravity = Gravity.CENTER_HORIZONTAL
        mTvSubtitle.setShadowLayer(3f, 0f, 0f, Color.BLACK)
        // Each view is removed before being added, so the method can run again on the same root.
        // addView throws if the child already has a parent.
        if (videoRoot.children.contains(mTvSubtitle)) {
            videoRoot.removeView(mTvSubtitle)
        }
        videoRoot.addView(
            mTvSubtitle,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            )
        )
        if (videoRoot.children.contains(mPgsIvSubtitle)) {
            videoRoot.removeView(mPgsIvSubtitle)
        }
        videoRoot.addView(
            mPgsIvSubtitle,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            )
        )
        // FIT_XY stretches the bitmap to whatever size checkAndUpdatePgsDisplaySize sets.
        mPgsIvSubtitle.scaleType = ImageView.ScaleType.FIT_XY
        if (videoRoot.children.contains(mSubtitleBaseLine)) {
            videoRoot.removeView(mSubtitleBaseLine)
        }
        // A 2-pixel guide line spanning the width minus the inset on each side. Its bottom margin
        // is set by setLinesMarginV.
        val baseLineParams: ViewGroup.MarginLayoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            2,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        )
        baseLineParams.marginEnd = mSubtitleBaseLineMargin
        baseLineParams.marginStart = mSubtitleBaseLineMargin
        videoRoot.addView(mSubtitleBaseLine, baseLineParams)
        // The guide line starts hidden and appears only while the margin is being moved.
        closeMovePosition()
        if (hasFontFile()) {
            // 后台拷贝字体，完成后回主线程设置给 libass
            CoroutineScope(Dispatchers.Default).launch {
                val fontPath = copyFontFromAssetsToCache()
                // The path is kept so that onStateChanged can also apply it to players prepared
                // later.
                withContext(Dispatchers.Main) {
                    mFontPath = fontPath
                    (mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer)?.setLibAssFontPath(mFontPath)
                }
            }
        }
    }

    // endregion

    // region overlay bind
    private fun attachOverlayIfReady() {
        // Needs both a player and an overlay surface. It runs on PREPARING and when the surface
        // appears, so whichever happens second performs the binding. If setSubtitleSurface throws,
        // overlayBound stays false and the next call retries.
        if (overlayBound) return
        val ijk = mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer ?: return
        val s = overlaySurface ?: return
        try {
            ijk.setSubtitleSurface(s)
            overlayBound = true
        } catch (_: Exception) {
        }
    }

    /** 将 TextureView 的 SurfaceTexture 背景清透明，避免黑色遮挡解码画面 */
    private fun clearSurfaceToTransparent(st: SurfaceTexture) {
        var tempSurface: Surface? = null
        var canvas: Canvas? = null
        try {
            tempSurface = Surface(st)
            canvas = tempSurface.lockCanvas(null)
            canvas?.drawColor(0, PorterDuff.Mode.CLEAR)
        } catch (_: Exception) {
        } finally {
            // The canvas is posted only if it was locked. The temporary Surface is always
            // released, while the SurfaceTexture itself stays for overlaySurface.
            try { canvas?.let { tempSurface?.unlockCanvasAndPost(it) } } catch (_: Exception) {}
            tempSurface?.release()
        }
    }

    /**
     * 更新libass字幕画布尺寸
     */
    private fun updateLibassCanvasSize() {
        // 一、前置条件检查
        if (mSubtitleResX <= 0 || mSubtitleResY <= 0) return

        // The overlay must be laid out with a positive size before any canvas size is chosen.
        val vw = overlayView?.width ?: 0
        val vh = overlayView?.height ?: 0
        if (vw <= 0 || vh <= 0) return
        // ASS takes the larger of script and view in each axis. For example, a 1920x1080 script on
        // a 1280x720 view gives 1920x1080. Non-ASS uses the view size. The result is then capped
        // by the player option's maximum.
        val selectCanvasSize = if (isAssSubtitle()) {
            if(mSubtitleResX <= 0 || mSubtitleResY <= 0 )  Size(0,0)
            else{
                // ASS 字幕取字幕分辨率与视图尺寸中的较大者
                val selectWidth =  max(mSubtitleResX, overlayView?.width ?: 0)
                val selectHeight = max(mSubtitleResY, overlayView?.height ?: 0)
                Size(selectWidth,selectHeight)
            }
        }else{ Size(overlayView?.width ?: 0, overlayView?.height ?: 0) }
        val selectCanvasWidth = selectCanvasSize.width
        val selectCanvasHeight = selectCanvasSize.height
        if (selectCanvasWidth<=0 || selectCanvasHeight<=0) return;

        // 画布尺寸按播放器配置的上限收敛
        val safeCanvasSize = getSafeSubtitleCanvasSize(selectCanvasWidth, selectCanvasHeight, mIjkVideoView.getIjkOption().getMaxSubtitleCanvasSize())

        // The size is computed on the caller's thread, and only the player call moves to the
        // subtitle thread.
        subtitleScope.launch {
            val ijk = mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer ?: return@launch
                ijk.setSubtitleCanvasSize(safeCanvasSize.width, safeCanvasSize.height)

        }
    }


    // endregion

    // region 6. ijk libass callback
    override fun onStateChanged(state: VideoPlayState, error: VideoError?) {
        // Listeners are registered again on every prepare so the current player instance receives
        // them. A remembered external path is re-added, and the saved settings and font are
        // reapplied. adjustSubTitle still returns early until libass reports ready.
        when (state) {
            VideoPlayState.STATE_PREPARED -> { //准备完成
                val subtitle = mVideoData.subtitle
                val path = subtitle.filePath
                val key = subtitle.key ?:""
                val languageCode = subtitle.languageCode ?:""
                (mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer)?.setASSSubTitleListener(this)
                (mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer)?.setOnSubtitleState(this)
                if (!path.isNullOrEmpty()) {
                    addExternSubtitle(path, key, languageCode) { }
                }
                adjustSubTitle(mVideoData.subtitle, mIsPortrait)
                if (!mFontPath.isNullOrEmpty()) {
                    (mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer)?.setLibAssFontPath(
                        mFontPath
                    )
                }

            }

            VideoPlayState.STATE_PREPARING -> { //准备中
                attachOverlayIfReady()
            }

            VideoPlayState.STATE_PAUSED -> { //暂停播放
                // This drops every handler post, including hideR. The time already shown is then
                // subtracted. For example, with 4000 ms left and a pause after 1500 ms, 2500 ms
                // remain and play reposts that amount.
                mHandler.removeCallbacksAndMessages(null)
                if (mRemainDur <= 0) {
                    return
                }
                mRemainDur -=  SystemClock.elapsedRealtime() - mLastStartT
            }

            VideoPlayState.STATE_PLAYING -> { //播放中
                if (mRemainDur <= 0) {
                    return
                }
                mHandler.postDelayed(hideR, mRemainDur)
                mLastStartT = SystemClock.elapsedRealtime()
            }

            else -> {}
        }
    }
    // endregion


    // region 7. 文本与 PGS 字幕回调
    /** 播放器回调的文本/PGS 字幕：后台解析后切回主线程显示 */
    @SuppressLint("Recycle")
    override fun onSubTitle(bundle: Bundle?) {
        if(!mIsShowSubTitle) return
        // The type int is matched against SubTitleType ordinals. Any other value leaves
        // mSubTitleType and every view untouched.
        val typeInt = bundle?.getInt("type") ?: -1
        val subtitleType = when {
            typeInt == SubTitleType.IJKFFSubtitleTypeText.ordinal  ->
                SubTitleType.IJKFFSubtitleTypeText
            typeInt == SubTitleType.IJKFFSubtitleTypePGSBitmap.ordinal ->
                SubTitleType.IJKFFSubtitleTypePGSBitmap
            else -> null
        }
        subtitleType?.let { mSubTitleType = it }
        val backMain =  CoroutineScope(Dispatchers.Default)
            backMain.launch {
                if (bundle != null) {
                    val d = bundle.getLong("duration")
                    val start = bundle.getLong("start")
                    var fadeIn = bundle.getInt("fadeInDuration").toLong()
                    var fadeOut = bundle.getInt("fadeOutDuration").toLong()

                    val w = bundle.getInt("width")
                    val h = bundle.getInt("height")
                    val imgData = bundle.getByteArray("imageByte") ?: run { ByteArray(0) }
                    val txt = bundle.getByteArray("textByte") ?: run { ByteArray(0) }
                    // 淡入淡出总时长超过显示时长时置零
                    if (fadeIn + fadeOut > d) {
                        fadeIn = 0
                        fadeOut = 0
                    }
                    Log.d("tyx_log", "handleMessage: dur = $d")
                    Log.d("tyx_log", "handleMessage: start = $start")
                    Log.d("tyx_log", "handleMessage: fadeInDuration = $fadeIn")
                    Log.d("tyx_log", "handleMessage: fadeOutDuration = $fadeOut")
                    Log.d("tyx_log", "handleMessage: type = $typeInt")
                    Log.d("tyx_log", "handleMessage: width = $w")
                    Log.d("tyx_log", "handleMessage: height = $h")
                    when (subtitleType) {
                        SubTitleType.IJKFFSubtitleTypeText -> {
                            Log.d("IJKFFSubtitleType==", "text")
                            val newSubtitle =  VideoUtil.getNewSubtitle(String(txt, StandardCharsets.UTF_8))
                            /** 切回主线程刷新UI，完成后结束 [backMain] */
                            withContext(Dispatchers.Main) {
                                // The type is checked again on the main thread, because another
                                // cue or the libass callback may have changed it during parsing.
                                if (isSubtitleTypeValid(subtitleType)) {
                                    showSubTitle(mTvSubtitle)
                                    showOrHideAssSubtitle(false)
                                    mTvSubtitle.text = newSubtitle
                                }
                                this.cancel()
                                backMain.cancel()
                            }

                        }

                        SubTitleType.IJKFFSubtitleTypePGSBitmap -> {
                            Log.d("IJKFFSubtitleType==", "pgs")
                            // A PGS cue with zero width or height is ignored, and the current
                            // image stays until hideR.
                            if (w > 0 && h > 0) {
                                /** 切回主线程刷新UI，完成后结束 [backMain] */
                                withContext(Dispatchers.Main) {

                                    if (isSubtitleTypeValid(subtitleType)) {
                                        showSubTitle(mPgsIvSubtitle)
                                        showOrHideAssSubtitle(false)
                                    }
                                    // The view lets go of the old bitmap before it is recycled, so
                                    // it never draws a recycled bitmap.
                                    mPgsIvSubtitle.setImageBitmap(null)
                                    subTitleBitmap?.recycle()
                                    subTitleBitmap = null
                                    subTitleBitmap = Bitmap.createBitmap(
                                        w, h, Bitmap.Config.ARGB_8888
                                    )

                                    // ARGB_8888 needs w * h * 4 bytes, and copyPixelsFromBuffer
                                    // throws if the buffer is smaller.
                                    subTitleBitmap?.copyPixelsFromBuffer(
                                        ByteBuffer.wrap(
                                            imgData
                                        )
                                    )

                                    // Clears the previous hide timer and any pending delayed
                                    // resize before the new timer starts.
                                    mHandler.removeCallbacksAndMessages(null)
                                    checkAndUpdatePgsDisplaySize()
                                    mPgsIvSubtitle.setImageBitmap(subTitleBitmap)
                                    mHandler.post(updatePgsPivotR)
                                    // Each cue stays at least 4 s. A 1500 ms cue lasts 4000 ms,
                                    // while a 6000 ms cue keeps 6000 ms.
                                    mRemainDur = max(4000L, d)
                                    mLastStartT =  SystemClock.elapsedRealtime()
                                    mHandler.postDelayed(hideR, mRemainDur)

                                    pgsBitmapPosition(mVideoData.subtitle, mIsPortrait)
                                    this.cancel()
                                    backMain.cancel()
                                }
                            }

                        }
                        else -> {}
                    }
                }

            }
    }

    /** 播放器回调的外挂字幕与 libass 渲染状态 */
    override fun onSubtitleState(state: Int, resx: Int, resy: Int, isAss: Boolean) {
        when(state){
            1201 -> {
                // 外挂字幕加载成功
                mExternSubtitleCallBack?.invoke(SubtitleState.IJK_EXTERNAL_SUBTITLE_SUCCESS)
            }
            1202 -> {
                // 外挂字幕加载失败
                mExternSubtitleCallBack?.invoke(SubtitleState.IJK_MSG_EXTERNAL_SUBTITLE_FAILED)
            }

            1203 -> {
                // libass 渲染准备完成
                setSubtitleGone()
                if (mIsShowSubTitle) { showOrHideAssSubtitle(true) }

                // The resolution is replaced only by positive values, so an empty report keeps the
                // previous one.
                if (resx > 0 && resy > 0) { mSubtitleResX = resx; mSubtitleResY = resy }

                // mInit and the type are set before adjustSubTitle and updateLibassCanvasSize so
                // that both pass their checks and choose the ASS or non-ASS branch.
                mInit = true
                // 实时更新渲染方式。
                if (isAss) { mSubTitleType = SubTitleType.IJKFFSubtitleTypeAssBitmap } else { mSubTitleType = SubTitleType.IJKFFSubtitleTypeLibOtherBitmap }
                mVideoData.subtitle.isAss = isAss

                mExternSubtitleCallBack?.invoke(SubtitleState.IJK_MSG_LIB_ASS_RENDER_PREPARED)
                adjustSubTitle(mVideoData.subtitle, mIsPortrait)
                updateLibassCanvasSize()
            }

            1204 -> {
                // 更新字幕分辨率并重新调整
                if (resx > 0 && resy > 0) {
                    mSubtitleResX = resx
                    mSubtitleResY = resy
                }
                // This state changes only the resolution and the readiness flag. It keeps the
                // current type and does not recompute the canvas size here.
                mInit = true
                mExternSubtitleCallBack?.invoke(SubtitleState.IJK_MSG_LIB_ASS_RENDER_PREPARED)
                adjustSubTitle(mVideoData.subtitle, mIsPortrait)
            }
        }

    }
    // endregion

    // region 8. ass adjust
    /** 绑定用于 libass 字幕渲染的 TextureView */
    fun setSubtitleSurfaceView(view: TextureView) {
        if (overlayView === view) return
        // Unhooks the previous view so its texture events no longer replace overlaySurface.
        if (surfaceTextureListener != null && overlayView != null) {
            overlayView?.surfaceTextureListener = null
        }
        overlayView = view
        // A non-opaque TextureView composites over the video rather than covering it.
        view.isOpaque = false

        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // Clearing first prevents a black frame before libass draws anything.
                clearSurfaceToTransparent(surface)
                overlaySurface?.release()
                overlaySurface = Surface(surface)
                overlayBound = false
                attachOverlayIfReady()
                updateLibassCanvasSize()
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                updateLibassCanvasSize()
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                try {
                    (mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer)?.clearSubtitleSurface()
                    overlaySurface?.release()
                } catch (_: Exception) {}
                overlaySurface = null
                overlayBound = false
                // Returning true lets the TextureView release its SurfaceTexture.
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) { /* no-op */ }
        }
        view.surfaceTextureListener = surfaceTextureListener

        // 已就绪的情况直接绑定
        if (view.isAvailable) {
            // A texture that already exists never triggers onSurfaceTextureAvailable, so binding
            // happens here. This path skips the transparent clear and the canvas resize.
            view.surfaceTexture?.let { st ->
                overlaySurface?.release()
                overlaySurface = Surface(st)
                overlayBound = false
                attachOverlayIfReady()
            }
        }
    }


    /** 字幕大小调整*/
    fun setFontScale(fontScale: Int) {
        // On TV the PGS view scale follows too. libass receives the scale only when the current
        // type is rendered by libass.
        if (PlatformUtil.isTvPlatform()) { scalePgsSize(fontScale) }

        if (isLibAssSubtitle()) {subtitleScope.launch{(mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer)?.setLibAssFontScale(fontScale) } }
    }

    fun setFontSize(fontSize: Int) {
        // The size is saved to the shared subtitle data. Non-ASS libass gets 70 % of it, so 40
        // becomes 28. The text view gets the pixel value converted to sp.
        mVideoData.subtitle = mVideoData.subtitle.copy(fontSize = fontSize)

        // 非 ASS 的 libass 字幕字号按 0.7 倍设置
        if (isLibOtherSubtitle()) {
            subtitleScope.launch{(mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer)?.setLibAssFontSize((fontSize * 0.7).toInt()) }
        }

        mTextSize = fontSize
        mTvSubtitle.textSize = VideoUtil.px2sp(mContext, fontSize.toFloat()).toFloat()

    }

    /**
     * Stores the value and forwards it asynchronously. adjustSubTitle passes the 0-100 result of
     * calculateSubTitleValue, and setLinesMarginV passes the margin as a percentage of screen
     * height.
     */
    fun setLinePosition(progress: Int): SubtitleController {
        try {
            mSubtitlePosition = progress
            subtitleScope.launch {
                val engine = mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer
                engine?.setLibAssLinePosition(progress)
            }
        } catch (e: Exception) {
        }
        return this
    }

    fun setLinesMarginV(margin: Int): SubtitleController {
        mVideoData.subtitle = mVideoData.subtitle.copy(
            verticalBottomGap = margin
        )
        mSubtitleMargin = margin
        try {
            // The views must already be attached by setSubtitleView. Otherwise the cast fails and
            // the catch skips the remaining steps.
            var layoutParams = mTvSubtitle.layoutParams as FrameLayout.LayoutParams
            layoutParams.bottomMargin = mSubtitleMargin

            layoutParams = mSubtitleBaseLine.layoutParams as FrameLayout.LayoutParams
            // The guide line sits 20 dp below the subtitle bottom. For example, margin 300 px at
            // density 3 gives 300 - 60 = 240.
            layoutParams.bottomMargin = mSubtitleMargin - mLineMargin


            layoutParams = mPgsIvSubtitle.layoutParams as FrameLayout.LayoutParams
            layoutParams.bottomMargin = mSubtitleMargin
            // setLayoutParams requests a layout, so the new margin takes effect.
            mPgsIvSubtitle.layoutParams = mPgsIvSubtitle.layoutParams
            if (mScreenHeight > 0) {
                // For example, margin 600 on a 2400-pixel screen gives line position 25.
                setLinePosition((mSubtitleMargin * 100 / mScreenHeight).toInt())
            }
        } catch (e: Exception) {
        }
        return this
    }

    fun setSubtitleTimeOffset(timeOffset: Int): SubtitleController {
        mTimeOffset = timeOffset
        subtitleScope.launch {
            val engine = mIjkVideoView.getMediaPlayer() as? IjkMediaPlayer
            engine?.setSubtitleTimeOffset(timeOffset)
        }
        return this
    }

    /** 字幕时间偏移每次增减 100 毫秒 */
    fun setSubtitleTimeOffset(isAdd: Boolean): Int {
        if (isAdd) {
            mTimeOffset += 100
        } else {
            mTimeOffset -= 100
        }
        setSubtitleTimeOffset(mTimeOffset)
        return mTimeOffset
    }

    fun showSubtitleBaseLine(): Int {
        mSubtitleBaseLine.visibility = View.VISIBLE
        return mSubtitleMargin
    }

    fun closeMovePosition() {
        mIsMovePosition = false
        mSubtitleBaseLine.visibility = View.GONE
    }

    /**
     * Moves in 10 dp steps, clamped between 20 dp and 90 % of the screen height. A 2400-pixel
     * screen caps the margin at 2160.
     */
    fun setMoveMarginV(isMoveTop: Boolean): Int {
        if (isMoveTop) {
            mSubtitleMargin += VideoUtil.dip2px(mContext, 10f)
        } else {
            mSubtitleMargin -= VideoUtil.dip2px(mContext, 10f)
        }
        mIsMovePosition = true
        mSubtitleBaseLine.visibility = View.VISIBLE
        if (mSubtitleMargin <= mLineMargin) {
            mSubtitleMargin = mLineMargin
        } else if (mSubtitleMargin >= mScreenHeight * 0.9) {
            mSubtitleMargin = (mScreenHeight * 0.9).toInt()
        }
        // A single space keeps the text view visible while the user moves it when no cue is
        // showing.
        if (mTvSubtitle.text.trim().isEmpty()) {
            mTvSubtitle.text = " "
            mTvSubtitle.visibility = View.VISIBLE
        }
        setLinesMarginV(mSubtitleMargin)
        return mSubtitleMargin
    }

    /** 将 Bitmap 保存为 PNG 文件 */
    fun saveBitmap(bitmap: Bitmap) {
        // The file is named after the current millisecond time and holds a lossless PNG. Write
        // errors are only printed.
        val fileName = System.currentTimeMillis().toString() + ".png"
        val file = File("/data/data/com.lorviro.tv/files/" + fileName)
        try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showSubTitle(view: View) {
        setSubtitleGone()
        view.visibility = View.VISIBLE
    }

    /**
     * Also removes every handler post, including the hide timer and the delayed overlay resize.
     */
    private fun setSubtitleGone() {
        mHandler.removeCallbacksAndMessages(null)
        mTvSubtitle.visibility = View.GONE
        mPgsIvSubtitle.visibility = View.GONE
    }

     /**
      * Acts only on a visible PGS view holding a bitmap. A display narrower than the bitmap
      * shrinks it proportionally. For example, a 1280 display with a 1920x200 bitmap at density 3
      * gives width 1280 - 60 = 1220 and height 200 / 1920 * 1220 = 127. A display width of 0 keeps
      * the bitmap's own size.
      */
     fun checkAndUpdatePgsDisplaySize() {

        var newW =    subTitleBitmap?.width ?: 0
        var newH =    subTitleBitmap?.height ?: 0
        if (mPgsIvSubtitle.visibility != View.VISIBLE || newW <= 0|| newH <= 0) return

        var intendDisplayWidth = mIjkVideoView.getDisplayWidth()

        // 显示宽度比图片宽度还小
        if(1<= intendDisplayWidth &&  intendDisplayWidth < newW){
            // 宽度减去 20dp 后等比缩放
            val maxIntendWidth = mIjkVideoView.getDisplayWidth() - VideoUtil.dip2px(mContext,20f)
            val maxIntendHeight = newH * 1f/newW * maxIntendWidth

            newW = maxIntendWidth
            newH = maxIntendHeight.toInt()
        }
        mPgsIvSubtitle.layoutParams?.width = newW
        mPgsIvSubtitle.layoutParams?.height = newH
        mPgsIvSubtitle.requestLayout()

    }

    private fun isPlaying(state: VideoPlayState): Boolean {
        return state == VideoPlayState.STATE_PLAYING }

    /** pgs 控件调整/更新*/
    fun scalePgsSize(scale: Int) {
        // A scale that matches no FontScale entry falls back to NORMAL for the view, while the raw
        // value is still saved. An entry with scale 150 would give 1.5x.
        val p = FontScale.entries.firstOrNull { it.scale == scale }?.scale ?: FontScale.NORMAL.scale
        pgsScale = p / 100f

        mPgsIvSubtitle.scaleX = pgsScale
        mPgsIvSubtitle.scaleY = pgsScale
        // 记录当前字幕缩放设置
        mVideoData.subtitle.fontScale = scale

    }

    /** pgs 基于位置信息*/
    internal fun pgsBitmapPosition(mSubTitle: Subtitle?, isPortrait: Boolean) {
        // 如果是电视端，就直接设置为相对于 底部 的关系
        if (mVideoData.getPlayerApplicationType() == PlayerApplicationType.TV_PLAYER) {
            val layoutParams = mPgsIvSubtitle.layoutParams as FrameLayout.LayoutParams
            layoutParams.bottomMargin = mSubtitleMargin
        } else {

            // For example, in portrait on a 2400-pixel screen, position 54 gives 1296 minus the
            // larger of the view height and 105. In landscape with a 1080 display height, position
            // 54 gives 583.
            calculateSubTitleValue(mSubTitle, isPortrait) { _: Int, mSubTitlePosition: Int, _: Int ->
                val layoutParams = mPgsIvSubtitle.layoutParams as FrameLayout.LayoutParams
                var bottomMargin = 0

                // Y轴方向调整。
                if (isPortrait) {
                    // 竖屏时按屏幕高度计算位置。
                    val screenHeight: Int = VideoUtil.getScreenHeight(mContext)
                    bottomMargin = ((screenHeight * (mSubTitlePosition / 100f)).toInt()) - max(layoutParams.height, 105)
                } else {
                    // 视频以高度为基准调整位置。
                    bottomMargin = (mSubTitlePosition / 100f * mIjkVideoView.getDisplayHeight()).toInt()
                }
                // 考虑其他控件的自适应显示。
                bottomMargin = getValidMargin(bottomMargin, layoutParams)
                layoutParams.bottomMargin = bottomMargin
                mPgsIvSubtitle.layoutParams = layoutParams
            }
        }
    }

}
