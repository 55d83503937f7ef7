package unnamed

/** The P2P protocol version in P2PConnectConfig, sent as its raw number. No file names its values. */
enum class ProtocolVersion(val raw: Int) {
    V1(0),
    V2(1);

    companion object {
        fun ofRaw(raw: Int): ProtocolVersion? = values().firstOrNull { it.raw == raw }
    }
}
