/*
 * Sealed root type combining AbstractComponent with Component.
 */
package unnamed

sealed class BaseComponent : AbstractComponent(), Component
