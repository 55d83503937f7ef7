package unnamed

/** The kind of a route shared between a native page and Flutter; raw values are pigeon's. */
enum class PlatformRouteType(val raw: Int) {
    BINDING_FLUTTER(0);

    companion object {
        fun ofRaw(raw: Int): PlatformRouteType? = values().firstOrNull { it.raw == raw }
    }
}

/** Result of a Flutter page, handed back to the native page that pushed it. */
typealias FlutterPageResult = Result<Any?>
