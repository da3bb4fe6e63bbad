/*
 * Ignores every event; it is the switchable logger's starting delegate.
 */
package app.analytics

class NoOpEventLogger : EventLogger {
    override fun log(
        event: String,
        params: Map<String, @JvmSuppressWildcards Any>?
    ) {
    }
}
