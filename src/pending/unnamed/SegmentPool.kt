package unnamed

import java.util.concurrent.atomic.AtomicReference

internal object SegmentPool {
  val MAX_POOL_SIZE = 64 * 1024 // 64 KiB.

  val EMPTY_SEGMENT = Segment(ByteArray(0), pos = 0, limit = 0, shared = false, owner = false)

  /** The number of hash buckets; a power of two so that LOCK_COUNT - 1 works as a mask. */
  val LOCK_COUNT = Integer.highestOneBit(Runtime.getRuntime().availableProcessors() * 2 - 1)
  
  val hashBuckets = Array(LOCK_COUNT) { AtomicReference<Segment?>() }

  /** Returns the segment to the current thread's bucket unless it is shared or the pool is full. */
  fun recycle(segment: Segment) {
    // Only unlinked segments may be pooled, because next is overwritten below.
    require(segment.next == null && segment.prev == null)

    if (segment.shared) return // This segment cannot be recycled.
    val bucket: AtomicReference<Segment?> = bucketForThread()
    // Swapping in EMPTY_SEGMENT marks the bucket busy. A caller that sees it skips the pool
    // instead of waiting.
    val oldTail = bucket.getAndSet(EMPTY_SEGMENT)
    if (oldTail === EMPTY_SEGMENT) return // A take() is currently in progress.

    // The head's limit stores the total bytes pooled in this bucket, not data bounds.
    val byteCount = if (oldTail != null) oldTail.limit else 0
    if (byteCount >= MAX_POOL_SIZE) {
      bucket.set(oldTail) // Pool is full.
      return
    }

    segment.next = oldTail
    segment.pos = 0
    // For example, a head holding 16384 pooled bytes makes the new head's limit 24576.
    segment.limit = byteCount + 8192 // one segment's worth of bytes
    bucket.set(segment)
  }

  fun take(): Segment {
    val bucket = bucketForThread()

    val first = bucket.getAndSet(EMPTY_SEGMENT)
    if (first === EMPTY_SEGMENT) {
      // We failed a compare-and-swap race. Drop a Segment.
      return Segment()
    }
    if (first == null) {
      // We found an empty bucket. Release it and allocate a new Segment.
      bucket.set(null)
      return Segment()
    }

    // We found a Segment. Re-insert the rest of the linked list and return the first segment.
    bucket.set(first.next)
    first.next = null
    // Clears the pooled byte count that recycle() stored in limit.
    first.limit = 0
    return first
  }


  fun bucketForThread(): AtomicReference<Segment?> {
    // Pick a bucket based on the thread ID. This scheme should provide a little bit of separation
    // between different threads. Sometimes threads will collide and will contend on take() or
    // recycle(): when that happens we fall back to allocating a regular unpooled segment. As long
    // as there isn't sustained collision, though, we should enjoy good performance.
    val mask = LOCK_COUNT - 1L
    val hashBucket = (Thread.currentThread().id and mask).toInt()
    return hashBuckets[hashBucket]
  }
}
