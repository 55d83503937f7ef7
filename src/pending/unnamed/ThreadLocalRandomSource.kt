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
