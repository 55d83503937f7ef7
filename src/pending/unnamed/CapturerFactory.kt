/*
 * Builds a single-thread scheduled executor whose daemon threads come from
 * ReplayManager.RecorderThreadFactory.
 */
package unnamed

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

internal object CapturerFactory : () -> ScheduledExecutorService {
    override operator fun invoke(): ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(ReplayManager.RecorderThreadFactory())
}
