/*
 * Rendering control event listener that overrides none of ServiceEventListener's callbacks.
 */
package unnamed

class RenderingControlListener : ServiceEventListener
