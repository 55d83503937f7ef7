package unnamed

/** A callback that receives one value. */
typealias Mapper = (Any?) -> Unit
