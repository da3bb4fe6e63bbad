package app.analytics

/**
 * An analytics event logger: each implementation sends the event somewhere.
 */
interface EventLogger {
    fun log(event: String, params: Map<String, @JvmSuppressWildcards Any>?)
}
