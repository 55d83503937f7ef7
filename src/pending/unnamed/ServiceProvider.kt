package unnamed

/**
 * Holder-based lazy singleton: the first read of provider creates the instance, whose one
 * DefaultProvider every read returns.
 */
internal class ServiceProvider private constructor() {
    private object SingletonHolder {
        val instance = ServiceProvider()
    }
    companion object {
        val provider: Provider
            get() = SingletonHolder.instance.provider
    }

    private val provider: Provider = DefaultProvider()

}
