package unnamed

/**
 * Every callback ignores its arguments, for places that need a DeviceConnection but no reaction to
 * actions.
 */
object NoOpListener:DeviceConnection{
    override fun e(args: ActionArgs?) {

    }

    override fun h(args: ActionArgs?) {
    }

    override fun g(args: ActionArgs?) {
    }

    override fun i(speed: String, args: ActionArgs?) {
    }

    override fun a(args: ActionArgs?) {
    }

    override fun b(uri: String, title: String, args: ActionArgs?) {

    }

    override fun c(args: ActionArgs?) {

    }

    override fun j(uri: String, mediaInfo: String, args: ActionArgs?) {
    }

    override fun d(volume: Int, args: ActionArgs?) {
    }

    override fun f(position: Long, args: ActionArgs?) {

    }


}
