/*
 * Keeps proxy sessions in two maps, active and completed, plus cached response entries for each
 * session keyed by a hash token. createTask registers a new active session, and getSnapshot and
 * getTask refresh its last-request time. expireTasks compares that time against a TTL to move idle
 * sessions to the completed map. Entries can be stored only while the session is in either map,
 * and removeSession drops the session and its entries together. Changes run under one lock, while
 * some reads go straight to the concurrent maps.
 */
package unnamed

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SessionStore {
    private val lock = Any()
    private val activeTasks = ConcurrentHashMap<String, HttpProxySession>()
    private val completedTasks = ConcurrentHashMap<String, HttpProxySession>()
    private val sessionEntries = ConcurrentHashMap<String, ConcurrentHashMap<String, CachedResponse>>()

    fun taskCount(): Int = activeTasks.size

    fun hasSession(sessionKey: String): Boolean {
        return activeTasks.containsKey(sessionKey) || completedTasks.containsKey(sessionKey)
    }

    fun createTask(
        taskKey: String,
        originUrl: String,
        headers: Map<String, String>,
        cacheDirectory: File?,
        maxSizeBytes: Long,
        maxTaskCount: Int,
    ): HttpProxySession {
        val now = System.currentTimeMillis()
        // Headers are copied into a new LinkedHashMap and the directory is made absolute, so
        // findTasks can compare directories by equality.
        val task = HttpProxySession(
            sessionKey = UUID.randomUUID().toString(),
            taskKey = taskKey,
            originUrl = originUrl,
            headers = LinkedHashMap(headers),
            cacheDirectory = cacheDirectory?.absoluteFile,
            maxSizeBytes = maxSizeBytes,
            maxTaskCount = maxTaskCount,
            createdAtMs = now,
            lastRequestAtMs = now,
        )
        synchronized(lock) {
            activeTasks[task.sessionKey] = task
        }
        return task
    }

    fun storeEntry(
        sessionKey: String,
        path: String,
        originUrl: String,
        etag: String?,
        lastModified: String?,
    ): String? {
        // The token is a SHA-256 hex of the path, origin URL, ETag and Last-Modified joined by
        // newlines, with null validators as empty text. Storing the same four values again gives
        // the same token and replaces the entry.
        val token = CacheUtils.sha256Hex(
            listOf(path, originUrl, etag.orEmpty(), lastModified.orEmpty())
                .joinToString(separator = "\n"),
        )
        synchronized(lock) {
            // The check runs under the lock so removeSession cannot drop the session between this
            // check and the put. Unknown sessions get null.
            if (!hasSession(sessionKey)) {
                return null
            }
            sessionEntries
                .computeIfAbsent(sessionKey) { ConcurrentHashMap() }
                .put(
                    token,
                    CachedResponse(
                        path = path,
                        originUrl = originUrl,
                        etag = etag,
                        lastModified = lastModified,
                    ),
                )
        }
        return token
    }

    fun getSnapshot(sessionKey: String): TaskSnapshot? {
        synchronized(lock) {
            val activeTask = activeTasks[sessionKey]
            if (activeTask != null) {
                // Touching replaces the stored session with a copy that carries the current time,
                // which postpones its expiry in expireTasks. Completed sessions are returned
                // without being touched.
                val touchedTask = activeTask.copy(lastRequestAtMs = System.currentTimeMillis())
                activeTasks[sessionKey] = touchedTask
                return TaskSnapshot(touchedTask, completed = false)
            }
            return completedTasks[sessionKey]?.let {
                TaskSnapshot(it, completed = true)
            }
        }
    }

    fun getEntry(sessionKey: String, token: String): CachedResponse? {
        return sessionEntries[sessionKey]?.get(token)
    }

    fun findTasks(taskKey: String, cacheDirectory: File?): List<HttpProxySession> {
        val targetDirectory = cacheDirectory?.absoluteFile
        return (activeTasks.values + completedTasks.values)
            .filter { it.taskKey == taskKey && it.cacheDirectory == targetDirectory }
    }

    fun expireTasks(nowMs: Long, taskTtlMs: Long): List<HttpProxySession> {
        val expired = mutableListOf<HttpProxySession>()
        synchronized(lock) {
            // A session expires once its idle time reaches the TTL. For example, with
            // lastRequestAtMs 1000 and a TTL of 500, it expires at nowMs 1500 or later. The remove
            // succeeds only if the map still holds that exact instance.
            activeTasks.values
                .filter { nowMs - it.lastRequestAtMs >= taskTtlMs }
                .forEach { task ->
                    if (activeTasks.remove(task.sessionKey, task)) {
                        completedTasks[task.sessionKey] = task
                        expired.add(task)
                    }
                }
        }
        return expired
    }

    fun getTask(sessionKey: String): HttpProxySession? {
        synchronized(lock) {
            val activeTask = activeTasks[sessionKey]
            if (activeTask != null) {
                val touchedTask = activeTask.copy(lastRequestAtMs = System.currentTimeMillis())
                activeTasks[sessionKey] = touchedTask
                return touchedTask
            }
            return completedTasks[sessionKey]
        }
    }

    fun removeSession(sessionKey: String): RemovedTask? {
        synchronized(lock) {
            sessionEntries.remove(sessionKey)
            val activeTask = activeTasks.remove(sessionKey)
            val completedTask = completedTasks.remove(sessionKey)
            return when {
                activeTask != null -> RemovedTask(activeTask, wasActive = true)
                completedTask != null -> RemovedTask(completedTask, wasActive = false)
                else -> null
            }
        }
    }

    companion object
}
