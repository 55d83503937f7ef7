/*
 * Keeps a list of listeners for each event type in a concurrent map, and delivers each posted
 * event on the posting thread to every listener of that type.
 */
package unnamed

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Hands each posted event to the listeners subscribed to its type. */
object EventBus {
    interface Listener {
        fun onEvent(event: GlobalEvent)
    }

    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<Listener>>()

    fun subscribe(type: String, listener: Listener?) {
        listener ?: return
        // addIfAbsent means a listener that subscribes twice to one type still gets each event
        // once.
        listeners.getOrPut(type) { CopyOnWriteArrayList() }.addIfAbsent(listener)
    }

    fun unsubscribe(type: String, listener: Listener?) {
        listeners[type]?.remove(listener)
    }

    fun post(event: GlobalEvent) {
        listeners[event.type]?.forEach { it.onEvent(event) }
    }
}
