package unnamed

import okio.Buffer
import okio.Sink

/**
 * A wrapper class for a [Sink] that forwards calls to that sink.
 *
 * @param delegate The sink to which this instance is delegating.
 */
abstract class DelegatingSink(
  @get:JvmName("delegate")
  val delegate: Sink) : Sink {

  /**
   * The separate JVM name keeps this from clashing with the property getter, also named delegate.
   */
  @JvmName("-deprecated_delegate")
  fun delegate(): Sink = delegate

  override fun write(source: Buffer, byteCount: Long) {
    delegate.write(source, byteCount)
  }

  override fun flush() = delegate.flush()

  override fun timeout() = delegate.timeout()

  override fun close() = delegate.close()

  override fun toString() = "${javaClass.simpleName}($delegate)"
}
