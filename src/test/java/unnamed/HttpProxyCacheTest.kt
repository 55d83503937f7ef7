/*
 * Runs two loopback HttpServers and drives TrimPlayCache's HTTP proxy cache type through OkHttp.
 * One server is an origin that serves fixed files with byte-range support and records each path
 * asked for; the other is a proxy that answers every request with a fixed body. The tests check
 * that an HLS playlist and its parts come through a local proxy URL, are cached to disk and are
 * served again with no new origin hits. They also check that a repeated range reaches the origin
 * once, that the finished playlist maps back to its origin URL, and that a configured upstream
 * proxy is used. Both servers are stopped after every test.
 */
package unnamed

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.welririx.libnetwork.network.StreamingHttpConfigRegistry
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.Collections
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpProxyCacheTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val host = InetAddress.getLoopbackAddress().hostAddress
    /**
     * The playlist names an init file and two segments; the byte patterns differ, so bytes from
     * the wrong file fail the compare.
     */
    private val files = mapOf(
        "/hls/index.m3u8" to "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n".toByteArray(),
        "/hls/init.mp4" to ByteArray(300) { (it * 7).toByte() },
        "/hls/seg0.ts" to ByteArray(5000) { (it % 199).toByte() },
        "/hls/seg1.ts" to ByteArray(7000) { (it % 97).toByte() },
        "/song.mp3" to ByteArray(3000) { (it % 251).toByte() },
    )
    /**
     * Synchronized because the server handlers run on the servers' own threads.
     */
    private val originHits = Collections.synchronizedList(mutableListOf<String>())
    private val proxied = Collections.synchronizedList(mutableListOf<String>())
    private val origin = server { exchange ->
        originHits.add(exchange.requestURI.path)
        val body = files[exchange.requestURI.path] ?: ByteArray(0)
        // A Range header is resolved against the body size; for bytes=10-19 of seg0.ts that gives
        // start 10, end 19.
        val range = exchange.requestHeaders.getFirst("Range")?.let { HeaderParser.parseRange(it)?.resolve(body.size.toLong()) }
        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes ${range.start}-${range.end}/${body.size}")
        // end is inclusive, hence the + 1.
        val part = range?.let { body.copyOfRange(it.start.toInt(), it.end.toInt() + 1) } ?: body
        // A length of -1 tells HttpServer there is no body.
        exchange.sendResponseHeaders(if (range != null) 206 else if (body.isEmpty()) 404 else 200, part.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(part) }
    }
    private val proxy = server { exchange ->
        proxied.add(exchange.requestURI.toString())
        val body = "via proxy".toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    private val originBase = "http://$host:${origin.address.port}"
    private val client = OkHttpClient()

    /**
     * Port 0 lets the system pick a free port.
     */
    private fun server(handler: (HttpExchange) -> Unit) =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply { createContext("/", handler); start() }

    private fun get(url: String, range: String? = null): Response =
        client.newCall(Request.Builder().url(url).apply { range?.let { header("Range", it) } }.build()).execute()

    /** Plays the proxied playlist as a player does: the playlist, its URI attribute, then each segment line. */
    private fun play(local: String): Map<String, ByteArray> {
        val playlist = get(local).body!!.string()
        val init = Regex("URI=\"([^\"]+)\"").find(playlist)!!.groupValues[1]
        assertTrue(init.startsWith("http://$host:"))
        // Non-blank lines without # are segment names, fetched relative to the local playlist URL.
        val segments = playlist.lines().filter { it.isNotBlank() && !it.startsWith("#") }
        // Results are keyed by origin path, so they compare directly with files.
        return mapOf("/hls/init.mp4" to get(init).body!!.bytes()) +
            segments.associate { "/hls/$it" to get(URI(local).resolve(it).toString()).body!!.bytes() }
    }

    @After
    fun stop() {
        origin.stop(0)
        proxy.stop(0)
    }

    @Test
    fun hlsPlaysThroughTheLoopbackProxyAndASecondPassComesFromTheCache() {
        val cache = TrimPlayCache.createBuilder(context, "music").setCacheType("FN_CACHE_HTTP_PROXY").build()
        val playlistUrl = "$originBase/hls/index.m3u8"
        val local = cache.resolveUrl(playlistUrl, "song", null)
        assertTrue(local, local.startsWith("http://$host:") && "/fncache/proxy/playlist/" in local)

        val first = play(local)
        first.forEach { (path, bytes) -> assertArrayEquals(path, files[path], bytes) }
        // Four origin hits: the playlist, init.mp4, seg0.ts and seg1.ts.
        assertEquals(4, originHits.size)
        // Cached parts live under a folder named by the SHA-256 of the cache key song.
        val taskDir = File(context.cacheDir, "playcache/music/fncache_http_proxy/${CacheUtils.sha256Hex("song")}/resources")
        assertEquals(4, taskDir.listFiles()!!.count { it.name.endsWith(".cache") })

        val second = cache.resolveUrl(playlistUrl, "song", null)
        play(second).forEach { (path, bytes) -> assertArrayEquals(path, files[path], bytes) }
        val segment = URI(second).resolve("seg0.ts").toString()
        get(segment, "bytes=10-19").use { response ->
            assertEquals(206, response.code)
            // Although no new origin hit is allowed, the range still gets 206 and the origin's
            // total of 5000 bytes.
            assertEquals("bytes 10-19/5000", response.header("Content-Range"))
            assertArrayEquals(files["/hls/seg0.ts"]!!.copyOfRange(10, 20), response.body!!.bytes())
        }
        assertEquals(4, originHits.size)
    }

    @Test
    fun aRepeatedRangeOfAnMp3ReachesTheOriginOnce() {
        val cache = TrimPlayCache.createBuilder(context, "music").setCacheType("FN_CACHE_HTTP_PROXY").build()
        val local = cache.resolveUrl("$originBase/song.mp3", "mp3", null)
        repeat(2) {
            get(local, "bytes=0-999").use { response ->
                assertEquals("bytes 0-999/3000", response.header("Content-Range"))
                assertArrayEquals(files["/song.mp3"]!!.copyOfRange(0, 1000), response.body!!.bytes())
            }
        }
        // Two client requests for the same range, but only one origin request.
        assertEquals(listOf("/song.mp3"), originHits)
    }

    @Test
    fun theCompletedPlaylistIsReadBackAsItsOriginUrl() {
        val cache = TrimPlayCache.createBuilder(context, "music").setCacheType("FN_CACHE_HTTP_PROXY").build()
        val playlistUrl = "$originBase/hls/index.m3u8"
        get(cache.resolveUrl(playlistUrl, "song", null)).close()
        // After one fetch of the playlist, the key song reads back as the origin URL; an unknown
        // key gives null.
        assertEquals(playlistUrl, TrimPlayCache.readCachedContent(context, "music", "song"))
        assertEquals(null, TrimPlayCache.readCachedContent(context, "music", "other"))
    }

    @Test
    fun afterPrefetchUrlTheEndpointIsFetchedThroughTheGivenProxy() {
        // Marks the origin base as a trusted host and not DDNS.
        TrimPlayCache.configureServer(context, "$originBase/", true, false)
        TrimPlayCache.updateProxy("$originBase/", host, proxy.address.port)
        val config = StreamingHttpConfigRegistry.resolve("$originBase/hls/seg0.ts")
        assertEquals(listOf<Any>(true, false, host, proxy.address.port), listOf(config.isTrustHost, config.isDDNS, config.proxyIP, config.proxyPort))

        val cache = TrimPlayCache.createBuilder(context, "radio").setCacheType("FN_CACHE_HTTP_PROXY").build()
        assertEquals("via proxy", get(cache.resolveUrl("$originBase/hls/seg0.ts", "radio", null)).body!!.string())
        // The proxy sees the full origin URL, and the origin is never hit.
        assertEquals(listOf("$originBase/hls/seg0.ts"), proxied)
        assertEquals(emptyList<String>(), originHits)
    }
}
