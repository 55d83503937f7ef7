/*
 * Stores log buffers in a local database as JSON and uploads their entries. One upload callback
 * removes the sent entries, and the other saves the buffer. Either way, another upload is
 * scheduled while entries remain.
 */
package unnamed

import com.google.gson.Gson
import com.lorviro.trimstatisticslib.db.BaseDBFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LogUploadPresenter {

    private val gson = Gson()

    fun saveLog(logBuffer: LogBuffer) {
        // Each call starts a new scope that nothing keeps, so the write cannot be cancelled or
        // awaited.
        CoroutineScope(DefaultDispatcher.dispatcher()).launch {
            val logEntity = LogEntity()
            logEntity.setKey(logBuffer.getKey())
            logEntity.setContent(gson.toJson(logBuffer))

            try {
                // Insert failures are only printed, and the debug log below still runs.
                BaseDBFactory.getInstance(HttpConfigProvider.getContext()).logDao().insert(logEntity)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            NoOpLogger.log("--LogUploadPresenter-- save log to db--$logEntity")
        }
    }

    fun uploadLogBuffer(logBuffer: LogBuffer) {
        // The snapshot is taken before the request, so only the entries actually sent are removed
        // later; ones added meanwhile stay queued.
        val list = logBuffer.getLogs()
        NetworkClient.request(
            {
                val uploadService = NetworkClient.createService(UploadService::class.java)
                val map = HashMap<String, Any?>()
                map["list"] = logBuffer.encodeLogs(list)
                uploadService.upload(map)
            },
            { code, msg ->
                dropSentLogs(logBuffer, list, code, msg)
            },
            {
                saveLogBuffer(logBuffer, it)
            },
        )

    }

    private fun dropSentLogs(logBuffer: LogBuffer, list: ArrayList<LogBuffer.LogData>, code: Int?, msg: String?) {
        logBuffer.removeLogs(list)
        if (!logBuffer.isEmpty()) {
            LogUploadScheduler.schedule()
        }
    }

    private fun saveLogBuffer(logBuffer: LogBuffer, throwable: String?) {
        saveLog(logBuffer)
        if (!logBuffer.isEmpty()) {
            LogUploadScheduler.schedule()
        }
    }

}
