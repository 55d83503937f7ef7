/*
 * Declares an exception that carries only a message string.
 */
package unnamed

class MessageException(message: String) : Exception(message)
