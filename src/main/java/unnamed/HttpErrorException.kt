/*
 * An HTTP failure that carries its status, error type and response headers.
 */
package unnamed

class HttpErrorException(
    message: String,
    val statusCode: Int?,
    val errorType: String?,
    val responseHeaders: Map<String, List<String>>,
) : Exception(message)
