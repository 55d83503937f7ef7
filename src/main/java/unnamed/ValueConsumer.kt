package unnamed

/** A callback that receives one value. */
typealias ValueConsumer = (Any?) -> Unit
