package unnamed

/** The answer to a participant that asks to own playback. */
enum class OwnershipRequestResult { GRANTED_IMMEDIATELY, PREEMPTING_PREVIOUS_OWNER, STALE_GENERATION }

/** What coming back to the foreground does with a paused owner. */
enum class ForegroundRecoveryAction { IGNORE, REQUEST_AUDIO_FOCUS, MANUAL_RESUME_OUTPUT_INCOMPATIBLE }

enum class AudioFocusState { GRANTED, FAILED }

/** Whether others hear the output: headphones are private, a speaker is public. */
enum class OutputPrivacy { UNKNOWN, PRIVATE, PUBLIC }

enum class OutputKind { UNKNOWN, SPEAKER, WIRED, BLUETOOTH, USB, HDMI }
