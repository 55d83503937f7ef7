/*
 * Immutable value describing one playback participant; as a data class it compares by all seven
 * fields.
 */
package unnamed

data class PlaybackParticipantDescriptor(
    val participantId: String,
    val generation: Long,
    val engineEpoch: String?,
    val shadowMode: Boolean,
    val supportsBackgroundPlayback: Boolean,
    val supportsForegroundRecovery: Boolean,
    val foregroundRecoveryProtocolVersion: Long,
) {
}
