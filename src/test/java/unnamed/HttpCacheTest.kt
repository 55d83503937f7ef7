/*
 * Checks that DataHelper's cache reads and writes are sent to Dart on the TrimHttpCacheApi
 * channels, with their arguments in order. Each call must still get an answer when Dart replies
 * with an error, when nothing answers, when the arguments cannot be encoded, or when no listener
 * is set. DataHelper blocks its caller, so every call runs on a worker thread while the test
 * thread pumps the main looper.
 */
package unnamed

import android.os.Looper
import com.lorviro.music.AppStartTest
import com.lorviro.music.FakeDart
import com.welririx.libnetwork.network.cache.DataHelper
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** DataHelper blocks its caller until Dart answers on the main thread. */
@RunWith(RobolectricTestRunner::class)
class HttpCacheTest {
    private val prefix = "dev.flutter.pigeon.trim_common_plugin.TrimHttpCacheApi"
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var dart: FakeDart

    @Before
    fun start() {
        AppStartTest.startLauncher()
        dart = FakeDart()
    }

    /**
     * Pumps the main looper every 5 ms for up to 10 s of real time, so Dart's replies, handled on
     * the main thread, can unblock the worker.
     */
    private fun <T> onWorker(call: () -> T): T {
        val future: Future<T> = worker.submit(call)
        val end = System.currentTimeMillis() + 10_000
        while (!future.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A DataHelper call still waiting fails the test instead of hanging the build.
        return future.get(0, TimeUnit.MILLISECONDS)
    }

    @Test
    fun cacheReadsAndWritesGoToDart() {
        // Each answer is a reply list whose single item is the result.
        dart.answer("$prefix.readCache") { listOf("""{"songs":[]}""") }
        dart.answer("$prefix.writeCache") { listOf(true) }

        assertEquals("""{"songs":[]}""", onWorker { DataHelper.readCache("/songs", mapOf("page" to 1), true, "music", "t") })
        assertEquals(true, onWorker { DataHelper.writeCache("/songs", null, false, "[]", "music", null) })
        // The Dart side gets the five arguments in the order passed, nulls included.
        assertEquals(listOf("/songs", mapOf("page" to 1), true, "music", "t"), dart.received["$prefix.readCache"]!!.single())
        assertEquals(listOf("/songs", null, false, "[]", "music", null), dart.received["$prefix.writeCache"]!!.single())
    }

    @Test
    fun dataHelperIsAnsweredWhenDartFails() {
        // A three-item reply of code, message and details is taken as an error, so readCache gives
        // null.
        dart.answer("$prefix.readCache") { listOf("cache-error", "disk full", null) }
        assertNull(onWorker { DataHelper.readCache("/songs", null, false, "music", null) })
        // Nothing answers on the write channel.
        dart.engine.dartExecutor.setDartMessageHandler("$prefix.writeCache", null)
        assertFalse(onWorker { DataHelper.writeCache("/songs", null, false, "[]", "music", null) })
        // A value the codec cannot send fails before anything reaches Dart.
        assertNull(onWorker { DataHelper.readCache("/songs", mapOf("at" to Any()), false, "music", null) })
        // Before any listener is set, calls are answered at once.
        val listener = DataHelper::class.java.getDeclaredField("mDataUpdateListener").apply { isAccessible = true }
        // DataHelper is a single shared object, so its listener is saved here and put back in
        // finally.
        val registered = listener.get(DataHelper)
        listener.set(DataHelper, null)
        try {
            assertNull(onWorker { DataHelper.readCache("/songs", null, false, "music", null) })
            assertFalse(onWorker { DataHelper.writeCache("/songs", null, false, "[]", "music", null) })
        } finally {
            listener.set(DataHelper, registered)
        }
    }
}
