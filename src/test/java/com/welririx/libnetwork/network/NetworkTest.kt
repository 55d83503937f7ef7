/*
 * Sends real OkHttp calls through the app's interceptor chain to a local MockWebServer and checks
 * what the server recorded. These are shared login headers, extra parameters added to the query or
 * JSON body, a nonce, and an authx signature header. The last test checks that both DNS resolvers
 * answer, and that SmartDns validates candidate addresses against this server.
 */
package com.welririx.libnetwork.network

import com.welririx.libnetwork.network.interceptor.HeaderInterceptor
import com.welririx.libnetwork.network.interceptor.LogInterceptor
import com.welririx.libnetwork.network.interceptor.RequestInterceptor
import com.welririx.libnetwork.network.interceptor.RequestParamProvider
import com.welririx.libnetwork.network.interceptor.SignerInterceptor
import java.net.InetAddress
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ErrorResponseInterceptor
import unnamed.NonceSigningInterceptor
import unnamed.RequestHeaders

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val server = MockWebServer().apply {
        // The path used to fail DNS validation gets a 404. Every other path gets a small JSON
        // success body.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/missing/trimfn") MockResponse().setResponseCode(404) else MockResponse().setBody("""{"code":0}""")
        }
        // Port 0 asks for any free port on loopback, which server.port reports later.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val client = OkHttpClient.Builder()
        .addInterceptor(HeaderInterceptor())
        .addInterceptor(RequestInterceptor(object : RequestParamProvider {
            // The blank "empty" parameter is expected to be left out, as the assertions below
            // check.
            override fun params() = mapOf("app" to "music", "empty" to " ")
        }))
        .addInterceptor(NonceSigningInterceptor())
        .addInterceptor(SignerInterceptor("key"))
        .addInterceptor(LogInterceptor.httpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
        .addInterceptor(ErrorResponseInterceptor())
        .build()

    @After
    fun stop() = server.shutdown()

    /**
     * Returns the response body together with what the server received. takeRequest waits for that
     * request to arrive.
     */
    private fun call(request: Request.Builder): Pair<String, RecordedRequest> {
        val body = client.newCall(request.build()).execute().use { it.body!!.string() }
        return body to server.takeRequest()
    }

    @Test
    fun getCarriesLoginHeadersParamsNonceAndSignature() {
        // Headers set globally are added to each request. A header the request sets itself wins,
        // and a blank value is dropped.
        RequestHeaders.update(mapOf("X-Token" to "t1", "X-Device" to "d1", "X-Blank" to ""))
        val (body, recorded) = call(Request.Builder().url(server.url("/list?b=2&a=1")).header("X-Device", "own"))

        assertEquals("""{"code":0}""", body)
        assertEquals("t1", recorded.getHeader("X-Token"))
        assertEquals("own", recorded.getHeader("X-Device"))
        assertNull(recorded.getHeader("X-Blank"))
        val url = recorded.requestUrl!!
        assertEquals("music", url.queryParameter("app"))
        assertNull(url.queryParameter("empty"))
        // The same nonce is sent as a header and as a query parameter.
        assertEquals(recorded.getHeader("nonce"), url.queryParameter("nonce"))
        val authx = recorded.getHeader("authx")!!
        // authx combines a six-digit nonce, a numeric timestamp and a 64-hex-digit signature.
        assertTrue(authx, Regex("nonce=\\d{6}&timestamp=\\d+&sign=[0-9a-f]{64}").matches(authx))

        RequestHeaders.clear()
        // After clearing, the login headers are no longer added.
        assertNull(call(Request.Builder().url(server.url("/list"))).second.getHeader("X-Token"))
    }

    @Test
    fun jsonPostGetsParamsAndNonceInItsBody() {
        val json = "application/json; charset=utf-8".toMediaType()
        // For a JSON POST, the extra parameters and nonce go into the body rather than the query.
        val (_, recorded) = call(Request.Builder().url(server.url("/save")).post("""{"name":"a"}""".toRequestBody(json)))

        val sent = JSONObject(recorded.body.readUtf8())
        assertEquals("a", sent.getString("name"))
        assertEquals("music", sent.getString("app"))
        // The nonce is compared as a string because the body may hold it as a number.
        assertEquals(recorded.getHeader("nonce"), sent.get("nonce").toString())
        assertTrue(recorded.getHeader("authx")!!.contains("&sign="))
    }

    @Test
    fun resolversKeepAnsweringAddressesFirst() {
        val loopback = InetAddress.getByName("127.0.0.1")
        val resolved = InetAddress.getAllByName("localhost").toList()
        // Order may differ, so only the set of addresses is compared with the system resolver.
        assertEquals(resolved.toSet(), Ipv4PriorityDns().lookup("localhost").toSet())

        // With validation against this server, SmartDns answers with loopback only.
        assertEquals(listOf(loopback), SmartDns(https = false, port = server.port.toString()).lookup("localhost"))
        // When validation hits the 404 path, SmartDns falls back to the system resolver's full
        // list.
        assertEquals(resolved, SmartDns(validationPath = "/missing/trimfn", https = false, port = server.port.toString()).lookup("localhost"))
    }
}
