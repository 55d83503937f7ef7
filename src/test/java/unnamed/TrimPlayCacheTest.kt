/*
 * Exercises the play cache on four levels. First, the trim_play_cache channel as Dart calls it
 * through FakeDart. Second, TrimPlayCache turning URLs into fncache URLs with registered configs.
 * Third, least-recently-used eviction that spares acquired tasks. Fourth, the block files and
 * range indexes behind partial data. The call extension turns a Dart call into a value, a
 * FlutterException or NOT_IMPLEMENTED. seed fills a directory with one completed resource, both on
 * disk and in its SqliteCacheStore. Every directory used sits under the Robolectric application's
 * cacheDir.
 */
package unnamed

import android.net.Uri
import android.os.Looper
import com.lorviro.music.AppStartTest
import com.lorviro.music.FakeDart
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrimPlayCacheTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    /** Calls the play cache channel as Dart does and idles the main looper until the worker's reply arrives. */
    private fun FakeDart.call(method: String, arguments: Any? = null): Any? {
        var replied = false
        // A null reply leaves this value in place, which is how an unimplemented method shows up
        // as NOT_IMPLEMENTED.
        var answer: Any? = FakeDart.NOT_IMPLEMENTED
        val message = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments))
        engine.dartExecutor.dispatchFromDart(CHANNEL, message) { reply ->
            replied = true
            // An error envelope makes decodeEnvelope throw, and getOrElse returns the
            // FlutterException itself as the answer, so tests can cast it.
            if (reply != null) answer = runCatching { StandardMethodCodec.INSTANCE.decodeEnvelope(reply) }.getOrElse { e -> e }
        }
        val end = System.currentTimeMillis() + 10_000
        // Stops after 10 seconds; with no reply by then the answer stays NOT_IMPLEMENTED.
        while (!replied && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return answer
    }

    /** Stores one completed resource of [size] bytes for [taskKey], its file under the task's directory. */
    private fun seed(dir: File, taskKey: String, size: Int, accessTime: Long = 1L) {
        // The file goes to dir/<sha256Hex of taskKey>/r.cache, filled with size zero bytes; the
        // task directory is created first.
        val file = File(File(dir, CacheUtils.sha256Hex(taskKey)), "r.cache").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }
        // Both size fields equal size and both timestamps equal accessTime, so the access time
        // alone orders tasks for eviction.
        SqliteCacheStore.getOrCreate(dir).putResource(
            CacheResource(taskKey, "r", ResourceType.SEGMENT, "http://origin/$taskKey.ts", file.path, null, size.toLong(), size.toLong(),
                null, null, emptyMap(), accessTime, accessTime, ResourceStatus.COMPLETED),
        )
    }

    @Test
    fun dartReadsAndClearsTheCacheOverTheChannel() {
        AppStartTest.startLauncher()
        val dart = FakeDart()
        // The layout playcache/<businessKey>/<dirName> is the path the channel must report as
        // cacheDirPath.
        val dir = File(context.cacheDir, "playcache/music/${CacheType.FN_CACHE.dirName}")
        seed(dir, "song", 1000)
        val args = mapOf("businessKey" to "music", "providerType" to "FN_CACHE")

        val info = dart.call("getCacheInfo", args) as Map<*, *>
        // The one seeded 1000-byte file must show up as exists true, 1000 bytes and one file.
        assertEquals(listOf(true, 1000L, 1, dir.path, "FN_CACHE"), listOf("exists", "sizeBytes", "fileCount", "cacheDirPath", "providerType").map(info::get))
        // A successful clear answers with a null result.
        assertNull(dart.call("clearCache", args))
        assertEquals(listOf<Any>(0L, 0), listOf("sizeBytes", "fileCount").map((dart.call("getCacheInfo", args) as Map<*, *>)::get))

        assertNull(dart.call("clearAllDefaultCaches"))
        // Clearing all default caches removes the playcache root itself, not just its contents.
        assertFalse(File(context.cacheDir, "playcache").exists())
        // A blank businessKey is reported as "common".
        val blank = dart.call("getCacheInfo", mapOf("businessKey" to " ")) as Map<*, *>
        assertEquals(listOf("common", false, 0L), listOf("businessKey", "exists", "sizeBytes").map(blank::get))
        assertTrue(blank["freeSpaceBytes"] as Long > 0)
        // Asking for info on a missing cache must not create its directory, yet free space is
        // still reported.
        assertFalse(File(context.cacheDir, "playcache").exists())

        assertSame(FakeDart.NOT_IMPLEMENTED, dart.call("prefetch"))
        val notADir = File(context.cacheDir, "plain").apply { writeText("x") }
        // A cacheDirPath that names a regular file must come back as a play_cache_error.
        val error = dart.call("getCacheInfo", mapOf("cacheDirPath" to notADir.path)) as FlutterException
        assertEquals("play_cache_error", error.code)
    }

    @Test
    fun fnCacheResolveRegistersTheConfigWithGlobalHeadersUntilRelease() {
        // The business key " music " is expected to be trimmed, as the config directory below
        // shows, and the type is given in lower case.
        val cache = TrimPlayCache.createBuilder(context, " music ").setCacheType("fn_cache").setMaxSize(5_000).build()
        TrimPlayCache.setHeaders(mapOf("Authorization" to "token", "X-Blank" to " "))
        // Per-call headers join the global ones; the expected map below drops X-Blank, whose value
        // is blank.
        val url = cache.resolveUrl("http://origin/a.mp3", "song-1", mapOf("Range" to "bytes=0-"))

        assertTrue(url.startsWith("fncache:http://origin/a.mp3#"))
        // The fragment carries the SHA-256 hex of the cache key, not the key itself.
        assertEquals("trim_fncache_connection=${CacheUtils.sha256Hex("song-1")}", Uri.parse(url).fragment)
        val config = FnCacheConfigs.forUrl(url)!!
        assertEquals(mapOf("Authorization" to "token", "Range" to "bytes=0-"), config.headers)
        // The FN_CACHE directory for business "music" and the builder's 5,000-byte limit both
        // reach the registered config.
        assertEquals(listOf(File(context.cacheDir, "playcache/music/fncache"), 5_000L), listOf(config.cacheDir, config.maxSize))
        cache.releaseCache()
        // After release the URL no longer maps to any config.
        assertNull(FnCacheConfigs.forUrl(url))

        // File URLs are returned as they are.
        assertEquals("file:///x.mp3", cache.resolveUrl("file:///x.mp3", "k", null))
        cache.updateConfig(minFreeSpace = Long.MAX_VALUE)
        // With a free-space floor no device meets, resolveUrl hands back the original URL instead
        // of an fncache one.
        assertEquals("http://origin/a.mp3", cache.resolveUrl("http://origin/a.mp3", "song-1", null))
        // Global headers are static, so they are reset here to keep them out of later tests.
        TrimPlayCache.setHeaders(null)
    }

    @Test
    fun evictionRemovesTheLeastRecentlyUsedTasksThatNobodyHolds() {
        val dir = File(context.cacheDir, "evict")
        // Three 100-byte tasks with access times 1, 2 and 3; "held" is the oldest, but it is
        // acquired below.
        seed(dir, "held", 100, accessTime = 1)
        seed(dir, "old", 100, accessTime = 2)
        seed(dir, "new", 100, accessTime = 3)
        FileCacheEvictor.acquire(dir, CacheUtils.sha256Hex("held"))

        // The expected result keeps 200 of the 300 seeded bytes. The oldest task that is not held
        // is "old", so it is the one removed.
        FileCacheEvictor.requestEviction(dir, 200, 0)
        val store = SqliteCacheStore.getOrCreate(dir)
        // Eviction runs in the background, so the test polls for up to 500 × 10 ms while all three
        // keys remain.
        repeat(500) { if (store.getTaskKeys().size == 3) Thread.sleep(10) }
        assertEquals(setOf("held", "new"), store.getTaskKeys())
        // Removal covers the task's directory on disk as well as its row.
        assertFalse(File(dir, CacheUtils.sha256Hex("old")).exists())
        assertTrue(File(dir, CacheUtils.sha256Hex("held")).exists())
    }

    @Test
    fun writtenBlocksAreReadBackAndIndexedUntilTheirFileGoes() {
        val dir = File(context.cacheDir, "ranges")
        // The values repeat every 251 bytes, so a block read back from the wrong offset breaks the
        // comparison.
        val data = ByteArray(3000) { (it % 251).toByte() }
        val blocks = BlockFileCache(dir, "task")
        // The 3000 bytes are written at offset 1000, covering 1000 to 4000.
        val spans = blocks.writeBlocks(1000, data, data.size)
        FileRangeCache(dir).updateTask("task", "key", 4000, listOf(ByteRange(1000, 4000), ByteRange(3500, 5000)))

        // The two given ranges come back as the single span 1000 to 4000, so nothing past the
        // 4000-byte total survives.
        assertEquals(listOf(ByteRange(1000, 4000)), FileRangeCache(dir).getRanges("task"))
        val read = ByteArray(3000)
        // Reading 3000 bytes from offset 1000 of a 4000-byte resource must return them all.
        assertEquals(3000, blocks.read(1000, read, 3000, 4000))
        assertArrayEquals(data, read)

        val store = SqliteCacheStore.getOrCreate(dir)
        store.putSpans("task", spans)
        assertEquals(listOf(ByteRange(1000, 4000)), store.getValidSpans("task"))
        // Files are closed before one is deleted, so only the missing file can explain the empty
        // results below.
        blocks.closeFiles()
        File(spans.single().filePath).delete()
        // Once the span's file is gone, both the store and the range index report no data.
        assertEquals(emptyList<ByteRange>(), store.getValidSpans("task"))
        assertEquals(emptyList<ByteRange>(), FileRangeCache(dir).getRanges("task"))
    }

    companion object {
        const val CHANNEL = "trim_play_cache"
    }
}
