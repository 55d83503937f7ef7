package com.welririx.libnetwork.network.interceptor

/** The headers that HeaderInterceptor adds to each request. */
interface RequestHeaderProvider {
    fun headers(): Map<String, String>
}
