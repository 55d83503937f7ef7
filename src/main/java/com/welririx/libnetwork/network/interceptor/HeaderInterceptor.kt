/*
 * Adds headers from a provider to each outgoing OkHttp request, using the constructor's provider
 * or else the shared RequestHeaderProviders.provider, which is read again on every call.
 */
package com.welririx.libnetwork.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val headerProvider: RequestHeaderProvider? = null) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val provider = headerProvider ?: RequestHeaderProviders.provider
        val validHeaders = provider.headers()
            .filter {
                !it.value.isBlank()
            }
        if (validHeaders.isEmpty()) {
            return chain.proceed(chain.request())
        }
        val request = chain.request()
        val headerBuilder = request.newBuilder()
        validHeaders.forEach { (key, value) ->
            if (request.header(key) == null) {
                headerBuilder.header(key, value)
            }
        }
        return chain.proceed(headerBuilder.build())
    }
}
