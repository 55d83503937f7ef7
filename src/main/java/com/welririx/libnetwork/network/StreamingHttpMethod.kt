/*
 * Enumerates the two HTTP methods, GET and HEAD, for streaming requests.
 */
package com.welririx.libnetwork.network

enum class StreamingHttpMethod {
  GET,
  HEAD,
}
