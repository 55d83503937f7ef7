package unnamed

import android.media.MediaPlayer

object VideoInfoReader {
    fun getVideoInfo(filePath: String): VideoInfo {
        val mp = MediaPlayer()
        try {
            mp.setDataSource(filePath)
        } catch (e: Throwable) {
            // A missing or unreadable path still throws, after the player is released.
            mp.release()
            throw e
        }
        //加入异常监听器
        mp.setOnErrorListener { mp, what, extra ->
            return@setOnErrorListener true
        }
        try {
            mp.prepare()
        } catch (e: Throwable) {
            mp.release()
            // Unreadable media yields all-null info instead of an exception.
            return VideoInfo(null, null, null)
        }

        mp.videoHeight
        // Width and height are in pixels and duration in milliseconds, as MediaPlayer reports
        // them.
        val v = VideoInfo(mp.videoWidth, mp.videoHeight, mp.duration)
        mp.stop()
        mp.release()
        return v
    }

    data class VideoInfo(var width: Int?, var height: Int?, var duration: Int?)
}
