package unnamed

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.io.File

/**
 * Appends each line that DiskLogStrategy hands over to the log file on the logger's own thread.
 * A file past maxFileSize moves to "<path>.1" and a new one starts.
 */
class LogFileWriteHandler(looper: Looper, private val logFilePath: String, private val maxFileSize: Int) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        val file = File(logFilePath)
        file.parentFile?.mkdirs()
        if (file.length() >= maxFileSize) {
            file.renameTo(File("$logFilePath.1"))
        }
        file.appendText(msg.obj as String)
    }
}
