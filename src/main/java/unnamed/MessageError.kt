/*
 * Error subclass that carries only a message passed straight to Error.
 */
package unnamed

internal class MessageError(message: String): Error(message)
