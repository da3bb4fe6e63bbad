/*
 * Passes events to a replaceable delegate and drops them until setDelegate installs something
 * other than the initial no-op logger.
 */
package app.analytics

class SwitchableEventLogger : EventLogger {
    private var delegate: EventLogger = NoOpEventLogger()

    override fun log(
        event: String,
        params: Map<String, @JvmSuppressWildcards Any>?
    ) {
        delegate.log(event, params)
    }

    fun setDelegate(delegate: EventLogger) {
        this.delegate = delegate
    }
}
