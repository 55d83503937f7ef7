package com.welririx.libnetwork.network

/** A server's answer: its status code and message. */
data class BaseResponse<T>(val code: Int = 0, val message: String = "")
