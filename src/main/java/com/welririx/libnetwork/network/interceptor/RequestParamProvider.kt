package com.welririx.libnetwork.network.interceptor

/** The parameters that RequestInterceptor adds to each request. */
interface RequestParamProvider {
    fun params(): Map<String, String>
}
