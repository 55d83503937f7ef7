/*
 * A Throwable that carries an error code, a message and an arbitrary data payload.
 */
package unnamed

class FlutterError(
    val code: String,
    override val message: String?,
    val data: Any?,
) : Throwable()
