package unnamed

/** The headers of the current server login, sent with every request through HeaderInterceptor. */
object RequestHeaders {
    @Volatile
    private var headers: Map<String, String> = emptyMap()

    fun headers(): Map<String, String> = headers

    fun update(headers: Map<String, String>) {
        this.headers = headers.toMap()
    }

    fun clear() {
        headers = emptyMap()
    }
}
