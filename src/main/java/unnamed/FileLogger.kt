/*
 * Routes app logging through the static Logger, tagging a message with the caller name when one is
 * given. Debug, info, warn and error log unconditionally, while verbose output needs logEnabled
 * and is pretty-printed when it parses as a JSON object. initFileLogger registers a console
 * adapter and a CSV disk adapter whose writes run on a dedicated HandlerThread. One shared
 * instance comes from the companion.
 */
package unnamed

import android.os.HandlerThread
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.CsvFormatStrategy
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.DiskLogStrategy
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import org.json.JSONObject

class FileLogger  {

    /**
     * Read only when initFileLogger builds the console format, so a change after that call has no
     * effect.
     */
    var logTag: String = "TrimLog"
    var logEnabled: Boolean = false
    /**
     * Five MiB, handed to the file write handler at init time, so it must be set before
     * initFileLogger.
     */
    var maxFileSize: Int = 5 * 1024 * 1024
    fun logDebug(callerName: String?, msg: String) {
        callerName?.let { Logger.t(it).d(msg) } ?: run { Logger.d(msg) }
    }
    
    fun logInfo(callerName: String?, msg: String) {
        callerName?.let { Logger.t(it).i(msg) } ?: run { Logger.i(msg) }
    }
    
    fun logWarn(callerName: String?, msg: String) {
        callerName?.let { Logger.t(it).w(msg) } ?: run { Logger.w(msg) }
    }
    
    fun logError(callerName: String?, msg: String) {
        callerName?.let { Logger.t(it).e(msg) } ?: run { Logger.e(msg) }
    }
    
    fun logVerbose(callerName: String?, msg: String) {
        // With logEnabled false a verbose message is dropped before any JSON parsing.
        if (logEnabled) if (isJson(msg)) {
            if (callerName != null) {
                Logger.t(callerName).json(msg)
            } else {
                Logger.json(msg)
            }
        } else {
            if (callerName != null) {
                Logger.t(callerName).v(msg)
            } else {
                Logger.v(msg)
            }
        }
    }
    
    fun initFileLogger(logFilePath: String) {
        val threadName = "AndroidFileLogger.$logFilePath"
        val handlerThread = HandlerThread(threadName)
        handlerThread.start()
    
        try {
            val formatStrategy =
                PrettyFormatStrategy.newBuilder()
                    .showThreadInfo(true)
                    .methodCount(0)
                    .methodOffset(3).tag(logTag).build()
            Logger.addLogAdapter(AndroidLogAdapter(formatStrategy))
            val handler = LogFileWriteHandler(handlerThread.getLooper(), logFilePath, maxFileSize)
    
            val csvFormatStrategy = CsvFormatStrategy.newBuilder()
                .logStrategy(DiskLogStrategy(handler)).build()
    
            Logger.addLogAdapter(DiskLogAdapter(csvFormatStrategy))
        } catch (e: Exception) {
            e.printStackTrace()
            // Stops the writer thread on a failed setup; an adapter added before the failure stays
            // registered.
            handlerThread.quit()
        }
    }
    
    /**
     * Only JSON objects count: "{\"a\":1}" gives true, while an array such as "[1]" or plain text
     * gives false.
     */
    fun isJson(param: String): Boolean {
        return try {
            JSONObject(param)
            true
        } catch (err: Exception) {
            false
        }
    }
    companion object {
        /**
         * Created on first access under a lock, so concurrent callers share one instance.
         */
        val instance: FileLogger by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FileLogger() }
    }
}
