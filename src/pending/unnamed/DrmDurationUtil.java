package unnamed;

import android.util.Pair;

import java.util.Map;

/**
 * Utility methods for drm duration attributes.
 */
public abstract class DrmDurationUtil {

  /** Returns a primitive long representation of the key value or the unset default. */
  public static long parseLongValue(Map<String, String> map, String key) {
    try {
      String value = map != null ? map.get(key) : null;
      if (value != null) {
        return Long.parseLong(value);
      }
    } catch (NumberFormatException ignored) {
      // Do nothing.
    }
    // A null map, a missing key and non-numeric text all give this unset value, which is
    // Long.MIN_VALUE + 1.
    return -9223372036854775807L;
  }

  /** Returns the license and playback duration remaining, if available. */
  public static Pair<Long, Long> getRemainingDurations(DrmSession drmSession) {
    // A null attribute map gives null rather than a pair of unset values. Otherwise each duration
    // is parsed on its own.
    Map<String, String> attributes = drmSession.e();
    if (attributes == null) {
      return null;
    }

    return new Pair<>(
        parseLongValue(attributes, "LicenseDurationRemaining"),
        parseLongValue(attributes, "PlaybackDurationRemaining"));
  }
}
