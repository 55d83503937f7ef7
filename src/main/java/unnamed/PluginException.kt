/*
 * An IllegalStateException that also carries a string error code.
 */
package unnamed

class PluginException(val errorCode: String, message: String) : IllegalStateException(message)
