/*
 * Forwards every logged event name and parameter map unchanged to the AppMetrica tracker.
 */
package app.analytics

import app.telriren.core.AppMetricaTracker

class AppMetricaEventLogger : EventLogger {
    override fun log(
        event: String,
        params: Map<String, @JvmSuppressWildcards Any>?
    ) {
        AppMetricaTracker.reportEvent(event, params)
    }
}
