package unnamed

import android.os.HandlerThread
import org.json.JSONObject

class FileLogger  {

    var logTag: String = "TrimLog"
    var logEnabled: Boolean = false
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    var maxFileSize: Int = 5 * 1024 * 1024
    fun logDebug(callerName: String?, msg: String) {
        callerName?.let { nR.f(it).d(msg) } ?: run { nR.c(msg) }
    }
    
    fun logInfo(callerName: String?, msg: String) {
        callerName?.let { nR.f(it).g(msg) } ?: run { nR.d(msg) }
    }
    
    fun logWarn(callerName: String?, msg: String) {
        callerName?.let { nR.f(it).c(msg) } ?: run { nR.g(msg) }
    }
    
    fun logError(callerName: String?, msg: String) {
        callerName?.let { nR.f(it).e(msg) } ?: run { nR.h(msg) }
    }
    
    fun logVerbose(callerName: String?, msg: String) {
        val json = msg
        // Nothing is logged unless logEnabled is true. A message that parses as a JSON object goes
        // through a separate call from plain text.
        if (logEnabled) if (isJson(json)) {
            if (callerName != null) {
                nR.f(callerName).f(json)
            } else {
                nR.e(json)
            }
        } else {
            if (callerName != null) {
                nR.f(callerName).b(msg)
            } else {
                nR.b(msg)
            }
        }
    }
    
    fun initFileLogger(logFilePath: String) {
        // The thread name includes the path, so each log file gets its own named thread.
        val threadName = "AndroidFileLogger.$logFilePath"
        val ht = HandlerThread(threadName)
        ht.start()
    
        try {
            val formatStrategy =
                da0.j()
                    .d(true)
                    .b(0)
                    .c(3).e(logTag).a()
            nR.a(A3(formatStrategy))
            val handler = Dv0(ht.getLooper(), logFilePath, maxFileSize)
    
            val file3LogStrategy = dl.b()
                .b(tt(handler)).a()
    
            nR.a(cA(file3LogStrategy))
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the started thread is stopped, so it does not keep running with no
            // handler using it.
            ht.quit()
        }
    }
    
    fun isJson(param: String): Boolean {
        return try {
            // Only text that parses as a JSON object counts. Arrays, plain strings and empty input
            // give false.
            JSONObject(param)
            true
        } catch (err: Exception) {
            false
        }
    }
    companion object {
        /**
         * One shared instance, created on first access, even when several threads reach it at
         * once.
         */
        val instance: FileLogger by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FileLogger() }
    }
}
