/*
 * Maps each error kind to a numeric code and a string resource; getMsg resolves the text through
 * HttpUtil.mContext and returns null while that context is null.
 */
package com.welririx.libnetwork.network.error

import com.welririx.libnetwork.R
import com.welririx.libnetwork.network.HttpUtil

enum class ErrorType(val code: Int, val resourceId: Int) {
    SERVICE_ERROR(503, R.string.service_error),
    ERROR_UNKNOWN(1000, R.string.un_know_error), /*未知错误*/
    PARSE_ERROR(1001,R.string.parse_error), /*解析错误*/
    NETWORK_ERROR(1002,R.string.network_error), /*网络错误*/
    HTTP_ERROR(1003,R.string.http_error), /*协议出错*/
    SSL_ERROR(1004,R.string.ssl_error), /*证书出错*/
    TIMEOUT_ERROR(1006,R.string.timeout_error), /*连接超时*/
    UN_KNOW_HOST(1007,R.string.un_know_host); /*未知 Host*/

    fun getMsg(): String? {
        return HttpUtil.mContext?.getString(resourceId)
    }
}
