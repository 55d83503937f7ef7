package unnamed

/** The outcome of one asynchronous request: a value, or a failure message. */
interface ResultCallback<T> {
    fun onSuccess(result: T)

    fun onFailure(error: String)
}
