package unnamed

import kotlin.math.max

@Suppress("NOTHING_TO_INLINE", "KotlinRedundantDiagnosticSuppress")
public inline fun maxOf(a: Long, vararg other: Long): Long {
  var max = a
  for (e in other) max = max(max, e)
  return max
}
