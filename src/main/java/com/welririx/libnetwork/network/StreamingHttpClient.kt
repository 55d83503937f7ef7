package com.welririx.libnetwork.network

/**
 * Creates streaming HTTP calls.
 *
 * Callers depend only on the returned [StreamingHttpCall] contract.
 */
interface StreamingHttpClient {
    /**
     * Creates a streaming call for the given URL.
     */
    fun newCall(
        url: String,
        headers: Map<String, String> = emptyMap(),
        method: StreamingHttpMethod = StreamingHttpMethod.GET,
    ): StreamingHttpCall
}
