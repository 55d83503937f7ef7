package unnamed

/** An app-wide event from Dart: its type, and the fields that go with it. */
data class GlobalEvent(val type: String, val data: Map<String, Any?>?) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromList(list: List<Any?>): GlobalEvent = GlobalEvent(list[0] as String, list[1] as Map<String, Any?>?)
    }

    fun toList(): List<Any?> = listOf(type, data)
}
