/*
 * Adapts an OkHttpClient to StreamingHttpClient: each newCall builds one request and wraps it, so
 * execute and cancel act on that same OkHttp call.
 */
package com.welririx.libnetwork.network

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

internal class OkHttpStreamingHttpClient(private val client: OkHttpClient) : StreamingHttpClient {
    override fun newCall(url: String, headers: Map<String, String>, method: StreamingHttpMethod): StreamingHttpCall {
        // With a null body, OkHttp's builder rejects methods that require one, such as POST.
        val request = Request.Builder().url(url).method(method.name, null)
        headers.forEach { (name, value) -> request.header(name, value) }
        val call = client.newCall(request.build())
        return object : StreamingHttpCall {
            override fun execute(): StreamingHttpResponse = OkHttpStreamingHttpResponse(call.execute())

            override fun cancel() = call.cancel()
        }
    }
}
