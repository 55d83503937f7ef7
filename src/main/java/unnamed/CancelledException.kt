package unnamed

import kotlinx.coroutines.CancellationException

/** A cancelled download; as the cause of its coroutine's cancellation it is what the coroutine throws. */
class CancelledException(message: String) : CancellationException(message)
