/*
 * Wraps an ActionCallback to log each result when logEnabled is set, as a warning on failure and
 * info on success, then always hands the event to the delegate.
 */
package unnamed

/**
 * Passes the delegate's event to the base constructor.
 */
internal class ActionCallbackLogger(
    private val delegate: ActionCallback,
    private val logEnabled: Boolean
) : ActionCallback(delegate.event) {
    override fun onFailure(event: ActionEvent?, error: ActionError, message: String?) {
        if (logEnabled) {
            LogFactory.logger().warn("${event?.action?.name} [failure] $message")
        }
        delegate.onFailure(event, error, message)
    }

    override fun onSuccess(event: ActionEvent?) {
        if (logEnabled) {
            LogFactory.logger().info("${event?.action?.name} [success] ${event?.output?.toString()}")
        }
        delegate.onSuccess(event)
    }
}
