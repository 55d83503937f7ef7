/*
 * Drives the trim_native_download channel as Dart would, through FakeDart, against a local
 * HttpServer with four contexts: a Range-aware body, a body that ignores Range, a 404 and a slow
 * stream. Each test sends `download` with download() and then calls the returned function. That
 * function spins the main looper until the reply envelope arrives and decodes it, so an error
 * reply surfaces as a thrown FlutterException. start() registers storage stats, starts the
 * launcher and makes a fresh FakeDart before each test. stop() shuts the server, which JUnit
 * builds anew with each test instance.
 */
package unnamed

import android.os.Environment
import android.os.Looper
import com.lorviro.music.AppStartTest
import com.lorviro.music.FakeDart
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class TrimNativeDownloadPluginTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Byte i is i wrapped to a signed byte, so the pattern repeats every 256 bytes (index 300
     * holds 44). A chunk written at the wrong offset therefore fails assertArrayEquals.
     */
    private val body = ByteArray(100_000) { it.toByte() }
    /**
     * Counted down only when /slow fails to write because the client went away; the cancel test
     * waits on it.
     */
    private val aborted = CountDownLatch(1)
    /**
     * Port 0 lets the OS pick a free port, which download() reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A cached pool keeps the 20-second /slow stream from blocking the other contexts.
        executor = Executors.newCachedThreadPool()
        // Only the open-ended form is parsed. "bytes=40000-" becomes 40000, and send answers 206
        // with the last 60,000 bytes; with no Range header it answers 200 with all 100,000.
        createContext("/file") { send(it, it.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0) }
        // Always answers 200 with the whole body, even when the client asked for a range.
        createContext("/whole") { send(it, 0) }
        // Length -1 sends the 404 with no body; the test for HTTP errors reads X-Reason back from
        // Dart's error details.
        createContext("/missing") { it.responseHeaders.add("X-Reason", "gone"); it.sendResponseHeaders(404, -1); it.close() }
        createContext("/slow") {
            // Length 0 means chunked encoding, so the client cannot know the total size ahead of
            // time.
            it.sendResponseHeaders(200, 0)
            // Sends 1000 chunks of 1000 bytes, 20 ms apart, about 20 seconds in all. Once the
            // client disconnects, write or flush throws IOException and the latch opens.
            try { repeat(1000) { _ -> it.responseBody.write(body, 0, 1000); it.responseBody.flush(); Thread.sleep(20) } } catch (e: IOException) { aborted.countDown() }
        }
        start()
    }
    private lateinit var dart: FakeDart

    private fun send(exchange: HttpExchange, from: Int) {
        // Content length is the remainder, so from = 40,000 gives 206 with 60,000 bytes.
        exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
        exchange.responseBody.use { it.write(body, from, body.size - from) }
    }

    @Before
    fun start() {
        // Gives StatFs on the external storage directory 1,000,000 total, free and available
        // blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000)
        AppStartTest.startLauncher()
        dart = FakeDart()
    }

    @After
    fun stop() = server.stop(0)

    /** Sends `download` from Dart; the returned function idles the main looper until the reply and decodes it. */
    private fun download(id: String, path: String, vararg args: Pair<String, Any?>): () -> Any? {
        var reply: ByteBuffer? = null
        // The extra pairs come after the defaults, and mapOf keeps the last value for a repeated
        // key. Passing "url" therefore replaces the local URL, as the HTTPS test does.
        val arguments = mapOf("downloadId" to id, "url" to "http://127.0.0.1:${server.address.port}$path", "savePath" to file(id).path, *args)
        // The reply callback only stores the encoded envelope; nothing is decoded until the
        // returned function runs.
        dart.engine.dartExecutor.dispatchFromDart(CHANNEL, StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall("download", arguments))) { reply = it }
        return {
            val end = System.currentTimeMillis() + 10_000
            // Gives up after 10 seconds; reply!! then throws NullPointerException instead of
            // hanging the test.
            while (reply == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
            // StandardMethodCodec returns the result of a success envelope and throws
            // FlutterException for an error envelope.
            StandardMethodCodec.INSTANCE.decodeEnvelope(reply!!)
        }
    }

    /**
     * One file per download id inside the rule's temporary folder, so tests never share a target.
     */
    private fun file(id: String) = File(tmp.root, "$id.bin")

    @Test
    fun downloadWritesTheFileAndSendsProgressToTheListener() {
        assertTrue((dart.invoke(CHANNEL, "getPlatformVersion") as String).startsWith("Android "))
        // The listener is registered before listening on the progress channel named after the same
        // download id.
        assertEquals(true, dart.invoke(CHANNEL, "setListener", mapOf("downloadId" to "d1")))
        val events = dart.listen("$CHANNEL/progress/d1")

        assertEquals(mapOf("statusCode" to 200, "filePath" to file("d1").absolutePath), download("d1", "/file")())
        assertArrayEquals(body, file("d1").readBytes())
        // Only the last event is checked, and only three keys; received and total are Longs,
        // 100,000 each.
        assertEquals(mapOf("downloadId" to "d1", "received" to 100_000L, "total" to 100_000L), (events.last() as Map<*, *>).filterKeys { it in setOf("downloadId", "received", "total") })
        // An unknown method gets the not-implemented answer instead of an error.
        assertSame(FakeDart.NOT_IMPLEMENTED, dart.invoke(CHANNEL, "pause"))
    }

    @Test
    fun resumeAppendsOnlyWhatTheServerSendsAsPartial() {
        // r1 receives 206 and the remaining 60,000 bytes after the 40,000-byte prefix. r2 receives
        // 200 with all 100,000, and the file must still equal body, so the prefix must not stay in
        // front of the full body.
        for ((id, path) in listOf("r1" to "/file", "r2" to "/whole")) {
            file(id).writeBytes(body.copyOf(40_000))
            val reply = download(id, path, "isResume" to true, "resumeSize" to 40_000, "headers" to mapOf("Range" to "bytes=40000-"))()
            assertEquals(if (path == "/file") 206 else 200, (reply as Map<*, *>)["statusCode"])
            assertArrayEquals(body, file(id).readBytes())
        }
    }

    @Test
    fun httpsDownloadsFromAServerThePlatformTrustsWithoutIgnoreSslAndRefusesAnUntrustedOne() {
        // A throwaway CA goes into a PKCS12 file that the system properties below name as the
        // JVM's default trust store.
        val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        val trustStore = tmp.newFile("ca.p12")
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ca.certificate) }
            .store(trustStore.outputStream(), "secret".toCharArray())
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // Three server certificates: CA-signed for localhost, which the test expects to be
        // trusted; self-signed; and CA-signed for a different host name. Only the first should
        // download.
        val signedByCa = HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(ca).build()
        val selfSigned = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val otherHost = HeldCertificate.Builder().addSubjectAlternativeName("other.example").signedBy(ca).build()

        for ((id, certificate) in listOf("s1" to signedByCa, "s2" to selfSigned, "s3" to otherHost)) MockWebServer().use { https ->
            https.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            https.enqueue(MockResponse().setBody(Buffer().write(body)))
            // The path is empty because the "url" argument overrides the local server URL;
            // runCatching keeps the thrown FlutterException.
            val reply = runCatching { download(id, "", "url" to https.url("/file").toString())() }
            // Both untrusted cases must fail with IO_ERROR rather than write the file.
            if (certificate === signedByCa) assertArrayEquals(body, file(id).readBytes())
            else assertEquals("IO_ERROR", (reply.exceptionOrNull() as FlutterException).code)
        }
    }

    @Test
    fun httpErrorReachesDartWithItsStatusAndHeaders() {
        val error = runCatching { download("e1", "/missing")() }.exceptionOrNull() as FlutterException
        assertEquals("HTTP_ERROR", error.code)
        // The status and headers sit one level down, under "details" inside the error's details
        // map.
        val details = (error.details as Map<*, *>)["details"] as Map<*, *>
        assertEquals(404, details["httpCode"])
        // The header name is matched ignoring case because its spelling in the reply may differ.
        // Its value arrives as a list of strings.
        assertEquals(listOf("gone"), (details["responseHeaders"] as Map<*, *>).entries.single { "${it.key}".equals("X-Reason", true) }.value)
    }

    @Test
    fun cancelEndsTheTransferAndAnswersThePendingDownload() {
        val reply = download("c1", "/slow")
        // Waits up to 1000 × 5 ms = 5 seconds for the first bytes to land, so the cancel hits a
        // running transfer.
        repeat(1000) { if (file("c1").length() == 0L) Thread.sleep(5) }
        assertEquals(true, dart.invoke(CHANNEL, "cancelDownload", mapOf("downloadId" to "c1")))

        // The pending download must be answered with a CANCELLED error, not left without a reply.
        assertEquals("CANCELLED", (runCatching { reply() }.exceptionOrNull() as FlutterException).code)
        // The server must see the connection drop within 5 seconds, proving the transfer itself
        // stopped.
        assertTrue(aborted.await(5, TimeUnit.SECONDS))
    }

    companion object {
        const val CHANNEL = "trim_native_download"
    }
}
