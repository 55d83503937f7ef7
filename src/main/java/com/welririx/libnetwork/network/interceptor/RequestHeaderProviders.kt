/*
 * Holds the replaceable default header provider; @Volatile makes a newly assigned provider visible
 * to other threads.
 */
package com.welririx.libnetwork.network.interceptor

import unnamed.RequestHeaders

object RequestHeaderProviders {

    @Volatile
    var provider: RequestHeaderProvider = object : RequestHeaderProvider {
        override fun headers(): Map<String, String> = RequestHeaders.headers()
    }
}
