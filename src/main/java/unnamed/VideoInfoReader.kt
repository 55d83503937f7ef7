/*
 * Reads a media file's width, height and duration by preparing a MediaPlayer synchronously,
 * releasing the player on every exit path.
 */
package unnamed

import android.media.MediaPlayer

object VideoInfoReader {
    fun getVideoInfo(filePath: String): VideoInfo {
        val player = MediaPlayer()
        try {
            player.setDataSource(filePath)
        } catch (e: Throwable) {
            // A missing or unreadable path still throws, after the player is released.
            player.release()
            throw e
        }
        //加入异常监听器
        player.setOnErrorListener { _, _, _ ->
            return@setOnErrorListener true
        }
        // A failed prepare returns a VideoInfo with all fields null instead of throwing, unlike a
        // failed setDataSource.
        try {
            player.prepare()
        } catch (e: Throwable) {
            player.release()
            return VideoInfo(null, null, null)
        }

        // MediaPlayer reports the duration in milliseconds.
        val info = VideoInfo(player.videoWidth, player.videoHeight, player.duration)
        player.stop()
        player.release()
        return info
    }

    data class VideoInfo(var width: Int?, var height: Int?, var duration: Int?)
}
