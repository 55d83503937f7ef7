/*
 * Serves cached or fetched bytes to the player over a loopback HTTP/1.1 server that starts on the
 * first resolve. Each accepted socket is handled on a worker thread: it parses the request line
 * and the Range header, finds the session and token, and serves either a playlist, rewritten so
 * its URIs point back here, or a resource, taken from cached ranges or streamed from the origin
 * while it is stored. The server and the session store are shared by all worker threads. release
 * closes the server and lets the evictor drop each session's task.
 */
package unnamed

import android.content.Context
import com.welririx.libnetwork.network.StreamingHttpClientFactory
import unnamed.HttpResourceCache.Companion.findHeader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * The FN_CACHE_HTTP_PROXY provider: a server on the loopback address that plays each resolved URL
 * through the cache directory. A local URL is `<route>/<session>/<token>/<name>`, so the relative
 * URLs of a playlist resolve under it and are fetched relative to the token's origin URL.
 */
class HttpProxyCache : FileCacheProvider {
    private val sessions = SessionStore()
    /**
     * These are the keys of the sessions this instance created, so release removes only those from
     * the store.
     */
    private val sessionKeys = CopyOnWriteArrayList<String>()
    private val rewriter = PlaylistProxyRewriter()
    /**
     * Its threads are daemon threads, so open connections do not keep the process alive; the pool
     * adds a thread for each connection running at once.
     */
    private val workers = Executors.newCachedThreadPool { Thread(it, "FnCacheHttpProxy").apply { isDaemon = true } }
    /**
     * Guarded by this instance's lock: startServer is synchronized, and release and servePlaylist
     * lock this.
     */
    private var server: ServerSocket? = null

    override fun resolve(
        context: Context,
        url: String,
        cacheKey: String,
        requestHeaders: Map<String, String>?,
        cacheDir: File,
        maxSize: Long,
        maxTaskCount: Int,
    ): String {
        // The server is started first so localUrl has a port to put into the returned URL.
        val server = startServer()
        HttpResourceCache(cacheDir).markProvisional(cacheKey)
        val session = sessions.createTask(cacheKey, url, requestHeaders.orEmpty(), cacheDir, maxSize, maxTaskCount)
        sessionKeys.add(session.sessionKey)
        // This pins the task under the SHA-256 hex of cacheKey; release unpins it with the
        // session's taskKey hashed the same way.
        FileCacheEvictor.acquire(cacheDir, CacheUtils.sha256Hex(cacheKey))
        return localUrl(server, session, url, routeFor(url), null) ?: url
    }

    override fun release() {
        synchronized(this) {
            // Closing the socket makes the blocked accept throw, which ends the accept loop.
            runCatching { server?.close() }
            server = null
        }
        // Removing items from a CopyOnWriteArrayList while looping over it is allowed, because the
        // loop walks a snapshot.
        sessionKeys.forEach { key ->
            sessionKeys.remove(key)
            val task = sessions.removeSession(key)?.task ?: return@forEach
            task.cacheDirectory?.let { FileCacheEvictor.release(it, CacheUtils.sha256Hex(task.taskKey)) }
        }
    }

    @Synchronized
    private fun startServer(): ServerSocket {
        // A live server is reused; a closed one is replaced, so a resolve after release serves
        // again on a new port.
        server?.takeUnless { it.isClosed }?.let { return it }
        // Port 0 lets the system choose a free port; the backlog is 50, and the socket is bound to
        // the loopback address only.
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        server = socket
        thread(name = "FnCacheHttpProxyServer", isDaemon = true) {
            while (!socket.isClosed) {
                // Once the socket is closed, accept throws; the resulting null breaks the loop and
                // ends the thread.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                workers.execute { handle(client) }
            }
        }
        return socket
    }

    private fun localUrl(server: ServerSocket, session: HttpProxySession, originUrl: String, route: String, byteRange: String?): String? {
        val token = sessions.storeEntry(session.sessionKey, route, originUrl, null, null) ?: return null
        // A playlist byte range is carried in the query, URL-encoded; serve uses it only when the
        // request has no Range header.
        val range = byteRange?.let { "?range=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        return "http://${server.inetAddress.hostAddress}:${server.localPort}$route/${session.sessionKey}/$token/${nameOf(originUrl)}$range"
    }

    private fun handle(socket: Socket) = socket.use {
        val input = socket.getInputStream().buffered()
        // From "GET <path> HTTP/1.1" this takes the path with its query; with no request line, the
        // socket closes without a reply.
        val target = readLine(input)?.split(' ')?.getOrNull(1) ?: return@use
        var range: String? = null
        // Headers are read up to the blank line, and only the last Range value is kept.
        while (true) {
            val line = readLine(input)
            if (line.isNullOrEmpty()) break
            if (line.substringBefore(':').trim().equals("Range", ignoreCase = true)) range = line.substringAfter(':').trim()
        }
        val output = socket.getOutputStream().buffered()
        try {
            serve(target, range, output)
        } catch (error: Throwable) {
            FileLogger.instance.logVerbose("TrimPlayCache", "fncache http proxy request failed target=$target error=$error")
            // Any failure is logged and answered with 502, as far as the stream can still be
            // written.
            runCatching { writeHead(output, 502, emptyMap()) }
        }
        runCatching { output.flush() }
    }

    private fun serve(target: String, rangeHeader: String?, output: OutputStream) {
        // For /fncache/proxy/playlist/s1/t9/seg/1.ts this gives [playlist, s1, t9, seg/1.ts];
        // limit 4 keeps any further slashes in the name part.
        val parts = target.substringBefore('?').removePrefix("$PREFIX/").split('/', limit = 4)
        val entry = parts.takeIf { it.size == 4 }?.let { sessions.getEntry(it[1], it[2]) } ?: return writeHead(output, 404, emptyMap())
        val session = sessions.getTask(parts[1]) ?: return writeHead(output, 404, emptyMap())
        val cacheDir = session.cacheDirectory ?: return writeHead(output, 404, emptyMap())
        val queryRange = target.substringAfter('?', "").split('&').firstOrNull { it.startsWith("range=") }
        val range = rangeHeader ?: queryRange?.let { URLDecoder.decode(it.removePrefix("range="), "UTF-8") }
        val own = parts[3] == nameOf(entry.originUrl)
        val originUrl = if (own) entry.originUrl else URI(entry.originUrl).resolve(parts[3]).toString()
        val cache = HttpResourceCache(cacheDir)
        // For the entry's own URL the stored route gives the type; for a relative name the route
        // comes from the URL's extension.
        if (cache.resolveResourceType(if (own) entry.path else routeFor(originUrl), originUrl) == ResourceType.PLAYLIST) {
            servePlaylist(output, session, cache, originUrl)
        } else {
            serveResource(output, session, cache, originUrl, range)
        }
    }

    /** A playlist comes from the cache once its task is reusable, else from the origin; an HLS body is rewritten to local URLs. */
    private fun servePlaylist(output: OutputStream, session: HttpProxySession, cache: HttpResourceCache, originUrl: String) {
        val taskKey = session.taskKey
        val key = cache.computeCacheKey(taskKey, originUrl, null, taskKey)
        // The cached copy is used only after the task has been marked reusable.
        val cached = if (cache.isReusable(taskKey)) cache.getCompleteResource(taskKey, key) else null
        val fetched = if (cached != null) null else {
            // A non-success status from the origin is passed through with no body; the return
            // leaves servePlaylist from inside use.
            StreamingHttpClientFactory.get(originUrl).newCall(originUrl, session.headers).execute().use { response ->
                if (!response.isSuccessful) return writeHead(output, response.code, emptyMap())
                (response.bodyStream?.readBytes() ?: ByteArray(0)) to response.headers
            }
        }
        // Fetched bytes come first; otherwise the cached copy is read, up to 8 MiB. If neither is
        // there, the reply is 502.
        val data = fetched?.first ?: cached?.let { cache.readResourceBytes(it, MAX_PLAYLIST_BYTES) } ?: return writeHead(output, 502, emptyMap())
        val headers: Map<String, String?> = fetched?.second ?: cached?.responseHeaders.orEmpty()
        if (fetched != null) {
            cache.createResourceWriter(taskKey, key, ResourceType.PLAYLIST, originUrl, null)?.run {
                write(data, 0, data.size)
                complete(data.size.toLong(), headers)
            }
            // Only the session's top-level playlist, and only when the rewriter finds it terminal,
            // marks the task reusable.
            if (originUrl == session.originUrl && rewriter.parsePlaylist(data, originUrl).isTerminal) cache.markReusable(taskKey)
        }
        // The server is read under the lock because release may have set it to null; after release
        // the reply is 503.
        val server = synchronized(this) { server } ?: return writeHead(output, 503, emptyMap())
        // Only a body whose first seven bytes are #EXTM3U is rewritten; any other body passes
        // through unchanged.
        val body = if (String(data, 0, minOf(data.size, 7), Charsets.UTF_8) != "#EXTM3U") data else {
            rewriter.rewritePlaylist(data, originUrl) { source, route, byteRange, _ -> localUrl(server, session, source, route, byteRange) ?: source }
        }
        // Content-Length is the rewritten size, because rewriting changes the length.
        writeHead(output, 200, contentHeaders(headers) + ("Content-Length" to body.size.toString()))
        output.write(body)
    }

    /** Bytes that the cache holds in whole are served from it (206 for a Range); the rest is fetched and stored as it streams. */
    private fun serveResource(output: OutputStream, session: HttpProxySession, cache: HttpResourceCache, originUrl: String, range: String?) {
        val taskKey = session.taskKey
        val type = cache.resolveResourceType(RESOURCE_ROUTE, originUrl)
        // A media segment cached whole serves any range of itself; other resources, and ranged pieces of a
        // segment not cached whole, are stored and planned by range.
        val whole = if (type != ResourceType.SEGMENT) null else cache.getCompleteResource(taskKey, cache.computeCacheKey(taskKey, originUrl, null, taskKey))
        // The code treats a total of 0 or less as an unknown length.
        val total = whole?.cachedLength ?: cache.totalResourceLength(taskKey, originUrl, taskKey)
        // With no Range and a total of 1000, the range is 0 to 999; with an unknown total it is
        // null.
        val wanted = if (range == null) InclusiveByteRange(0, total - 1).takeIf { total > 0 } else HeaderParser.parseRange(range)?.resolve(total)
        val plans = if (whole != null) listOfNotNull(wanted?.let { RangePlan.Cached(CachedSegment(whole, InclusiveByteRange(0, total - 1), it)) })
            else wanted?.takeIf { total > 0 }?.let { cache.planRangeRead(taskKey, originUrl, taskKey, it) }.orEmpty()
        val segments = plans.mapNotNull { (it as? RangePlan.Cached)?.segment }
        // The cache serves the request only if every plan is cached; one gap sends the whole
        // request to the origin.
        if (wanted != null && segments.isNotEmpty() && segments.size == plans.size) {
            val headers = contentHeaders(segments.first().resource.responseHeaders) + ("Content-Length" to wanted.length.toString())
            // A ranged reply carries Content-Range, for example bytes 0-499/1000.
            writeHead(output, if (range == null) 200 else 206, if (range == null) headers else headers + ("Content-Range" to "bytes ${wanted.start}-${wanted.end}/$total"))
            for (segment in segments) {
                var offset = 0L
                // Each cached segment is copied in 64 KiB chunks until its range's length has been
                // written.
                while (offset < segment.range.length) {
                    val chunk = cache.readSegmentBytes(segment, offset, BUFFER_SIZE) ?: throw IOException("cached segment unreadable")
                    output.write(chunk)
                    offset += chunk.size
                }
            }
            return
        }
        // On a miss the Range is forwarded, and the bytes are stored under a key that includes
        // that range.
        val requestHeaders = session.headers + (range?.let { mapOf("Range" to it) } ?: emptyMap())
        StreamingHttpClientFactory.get(originUrl).newCall(originUrl, requestHeaders).execute().use { response ->
            val writer = if (!response.isSuccessful) null else {
                val key = cache.computeCacheKey(taskKey, originUrl, range, taskKey)
                cache.createResourceWriter(taskKey, key, if (range != null && whole == null) ResourceType.RESOURCE else type, originUrl, range)
            }
            // Content-Length is sent only when the origin gave one; otherwise the closing
            // connection ends the body.
            val length = response.contentLength.takeIf { it >= 0 }?.let { mapOf("Content-Length" to it.toString()) }.orEmpty()
            writeHead(output, response.code, contentHeaders(response.headers) + length)
            try {
                val buffer = ByteArray(BUFFER_SIZE)
                val body = response.bodyStream
                while (body != null) {
                    val read = body.read(buffer)
                    if (read < 0) break
                    writer?.write(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
                // complete runs only after the body has streamed to its end; an exception skips
                // it, but the finally block still runs.
                writer?.complete(response.contentLength, response.headers)
            } finally {
                writer?.closeAndDelete()
            }
        }
        // Eviction is requested only after an origin fetch, because cache hits return earlier.
        session.cacheDirectory?.let { FileCacheEvictor.requestEviction(it, session.maxSizeBytes, session.maxTaskCount) }
    }

    /**
     * Only these five headers are copied, and a header that is missing is left out.
     */
    private fun contentHeaders(headers: Map<String, String?>): Map<String, String> =
        listOf("Content-Type", "Content-Range", "Accept-Ranges", "ETag", "Last-Modified")
            .mapNotNull { name -> headers.findHeader(name)?.let { name to it } }
            .toMap()

    private fun writeHead(output: OutputStream, code: Int, headers: Map<String, String>) {
        // Codes other than 200, 206 and 404, such as 502 or 503, get the reason "Status".
        val reason = when (code) {
            200 -> "OK"
            206 -> "Partial Content"
            404 -> "Not Found"
            else -> "Status"
        }
        val head = StringBuilder("HTTP/1.1 $code $reason\r\n")
        headers.forEach { (name, value) -> head.append(name).append(": ").append(value).append("\r\n") }
        // Every reply closes the connection, which matches handle's one request per socket.
        head.append("Connection: close\r\n\r\n")
        output.write(head.toString().toByteArray(Charsets.ISO_8859_1))
    }

    /**
     * The stream is read byte by byte, with no Reader, so nothing past the headers is buffered
     * away; each byte becomes one char, and LF or CRLF ends a line.
     */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val byte = input.read()
            // At the end of the stream a partial line is returned, and an empty one gives null.
            if (byte < 0) return line.takeIf { it.isNotEmpty() }?.toString()
            if (byte == '\n'.code) return line.toString().trimEnd('\r')
            line.append(byte.toChar())
        }
    }

    private companion object {
        const val PREFIX = "/fncache/proxy"
        const val PLAYLIST_ROUTE = "$PREFIX/playlist"
        const val RESOURCE_ROUTE = "$PREFIX/resource"
        const val MAX_PLAYLIST_BYTES = 8 * 1024 * 1024
        const val BUFFER_SIZE = 64 * 1024

        fun routeFor(url: String): String {
            val path = runCatching { URI(url).path.orEmpty() }.getOrDefault("").lowercase()
            // Only the path is checked, ignoring case, so INDEX.M3U8?x=1 is a playlist; a URL that
            // cannot be parsed is a resource.
            return if (path.endsWith(".m3u8") || path.endsWith(".m3u")) PLAYLIST_ROUTE else RESOURCE_ROUTE
        }

        fun nameOf(url: String): String =
            url.substringBefore('#').substringBefore('?').substringAfterLast('/').ifEmpty { "index" }
    }
}
