/*
 * Builds the LogSink that receives assertion failures, choosing its members from the Environment.
 * Every build combines the Crashlytics and AppMetrica sinks; when failOnAsserts is set, the logcat
 * sink (only if debugEnv is true) and LogSink.throwingEnvironment are added to them.
 */
package app.environment

import app.telriren.core.LogSettings
import app.telriren.core.AppMetricaTracker
import app.telriren.core.LogSink
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Creates the log sinks that receive assertion failures. */
internal object LogHandlerFactory {

    private val crashlyticsLogger = object : LogSink {
        // Looked up lazily, so FirebaseCrashlytics.getInstance runs only when the first failure is
        // logged, not when this object is created.
        private val crashlytics by lazy { FirebaseCrashlytics.getInstance() }
        override fun log(msg: String?, throwable: Throwable?) {
            val assertionError = AssertionError(msg, throwable)
            crashlytics.recordException(assertionError)
        }
    }

    private val appMetricaLogger = object : LogSink {
        override fun log(msg: String?, throwable: Throwable?) {
            when {
                throwable != null -> AppMetricaTracker.reportError(msg ?: "", throwable)
                // With neither a throwable nor a message nothing is reported; with only a
                // throwable, the message falls back to an empty string.
                msg != null -> AppMetricaTracker.reportError(msg, AssertionError(msg))
            }
        }
    }

    /** Logs all assertions to the default logger. */
    private val logcatLogger = object : LogSink {
        override fun log(msg: String?, throwable: Throwable?) {
            if (LogSettings.isEnabled) {
                // E.g. a null msg and a null throwable give "(no msg): (no stack)".
                val message = (msg ?: "(no msg)") + ": " + (throwable?.stackTraceToString() ?: "(no stack)")
                LogSettings.logger.log("ASSERT", message)
                LogSettings.debugLog?.log("ASSERT", message)
            }
        }
    }

    /**
     * Creates a [LogSink] for the provided [Environment]
     *
     * This sink informs the production logger and developers (via logcat) of coding errors.
     */
    fun createLogger(environment: Environment): LogSink {
        return if (environment.failOnAsserts) {
            LogSink.combine(
                crashlyticsLogger,
                appMetricaLogger,
                logcatLogger.takeIf { environment.debugEnv },
                LogSink.throwingEnvironment
            )
        } else {
            LogSink.combine(crashlyticsLogger, appMetricaLogger)
        }
    }
}
