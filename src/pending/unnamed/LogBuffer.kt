/*
 * Holds pending log events in two concurrent queues, one for positive priority and one for the
 * rest. Events enter through addEvent, addEvents or merge; pollEvents drains them in batches
 * bounded by the provider capacity, favouring high priority within each round, and toMaps reduces
 * a batch to its data maps.
 */
package unnamed

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Buffers log events in a high-priority queue and a normal queue.
 */
data class LogBuffer internal constructor(
    var highList: ConcurrentLinkedQueue<LogEvent> = ConcurrentLinkedQueue(),
    var normalList: ConcurrentLinkedQueue<LogEvent> = ConcurrentLinkedQueue(),
    var logTime: Long = System.currentTimeMillis()
) {

    fun isEmpty() : Boolean{
        return (highList.size+normalList.size) <= 0
    }

    fun isFull() : Boolean{
        // Compares the combined queue size with the provider capacity; e.g. capacity 50 with 30
        // high and 20 normal events counts as full.
        return (highList.size+normalList.size) >= ServiceProvider.provider.capacity
    }

    fun addEvent(event: LogEvent) {
        if (event.priority > 0) {
            this.highList.add(event)
        } else {
            this.normalList.add(event)
        }
        // Echoes only when the provider enables it; the event key is printed in the header and
        // skipped below, as are ignored keys.
        if (ServiceProvider.provider.enabled) {
            NoOpLogger.log("---action[" + event.data["event"] + "]")
            for (entry in event.data.entries) {
                val key = entry.key
                val value = entry.value
                if ("event".equals(key)) continue
                if (ServiceProvider.provider.ignoredKeys != null && ServiceProvider.provider.ignoredKeys?.contains(key) == true) {
                    continue
                }
                NoOpLogger.log("---add:$key=$value")
            }
        }
    }

    fun merge(logBuffer: LogBuffer) {
        if (!logBuffer.isEmpty()) {
            if (!logBuffer.highList.isEmpty()){
                // Copies the other buffer's events in without removing them from that buffer.
                if (logBuffer.highList.firstOrNull() != null) this.highList.addAll(logBuffer.highList)
            }
            if (!logBuffer.normalList.isEmpty()){
                if (logBuffer.normalList.firstOrNull() != null) this.normalList.addAll(logBuffer.normalList)
            }
        }
    }

    fun addEvents(events: java.util.ArrayList<LogEvent>) {
        for (event in events) {
            addEvent(event)
        }
    }

    fun pollEvents(): java.util.ArrayList<LogEvent> {
        val events: java.util.ArrayList<LogEvent> = java.util.ArrayList()
        // Each round takes at most one high and one normal event, so a batch holds up to twice the
        // capacity; e.g. capacity 3 with five high and one normal event yields three high plus one
        // normal.
        for (i in 0 until ServiceProvider.provider.capacity) {
            if (!this.highList.isEmpty()) {
                try {
                    val event: LogEvent? = this.highList.poll()
                    if (event!=null)  events.add(event)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (!this.normalList.isEmpty()) {
                try {
                    val event: LogEvent? = this.normalList.poll()
                    if (event!=null)  events.add(event)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
        return events
    }

    fun toMaps(events: java.util.ArrayList<LogEvent>): java.util.ArrayList<Map<String, String>> {
        val data: java.util.ArrayList<Map<String, String>> = java.util.ArrayList()
        for (event in events) {
            data.add(event.data)
        }
        return data
    }
}
