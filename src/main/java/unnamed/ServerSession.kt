package unnamed

/** The current music server login: its two tokens and the server's address. */
object ServerSession {
    @Volatile
    private var loginToken: String? = null

    @Volatile
    private var fnosToken: String? = null

    @Volatile
    private var baseUrl: String? = null

    fun update(loginToken: String?, fnosToken: String?, baseUrl: String?) {
        this.loginToken = loginToken
        this.fnosToken = fnosToken
        this.baseUrl = baseUrl
    }

    fun clear() = update(null, null, null)

    fun getLoginToken(): String? = loginToken

    fun getFnosToken(): String? = fnosToken

    /** The server's address, or "" when none is set. */
    fun getBaseUrl(): String = baseUrl ?: ""
}
