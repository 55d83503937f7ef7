package unnamed

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * A [RandomSourceBase] that delegates to [ThreadLocalRandom.current].
 */
internal class ThreadLocalRandomSource : RandomSourceBase() {
    /**
     * from is inclusive and until exclusive; from >= until throws IllegalArgumentException.
     */
    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    /**
     * The returned instance belongs to the calling thread and must not be handed to other threads.
     */
    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }
}

/** A Kotlin [kotlin.random.Random] drawing its bits from the Java [Random] of [getRandom]. */
internal abstract class RandomSourceBase : kotlin.random.Random() {
    abstract fun getRandom(): Random

    override fun nextBits(bitCount: Int): Int = getRandom().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}
