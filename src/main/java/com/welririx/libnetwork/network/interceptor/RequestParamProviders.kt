package com.welririx.libnetwork.network.interceptor

object RequestParamProviders {

    /**
     * Volatile so a replacement is seen by request threads; the default adds no params.
     */
    @Volatile
    var provider: RequestParamProvider = object : RequestParamProvider {
        override fun params(): Map<String, String> = mapOf()
    }

}
