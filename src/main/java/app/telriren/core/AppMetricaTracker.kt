/*
 * Wraps AppMetrica so reporting works only after a successful init. Init activates the SDK with a
 * non-empty key and turns on activity auto tracking, and both report methods silently drop calls
 * while the initialized flag is false. A failed or skipped init leaves the flag false, so init may
 * be called again.
 */
package app.telriren.core

import android.app.Application
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

object AppMetricaTracker {
    private var initialized: Boolean = false

    fun init(app: Application, apiKey: String) {
        if (initialized) {
            Logger.log("Already initialized!")
            return
        }
        if (apiKey.isEmpty()) {
            initialized = false
            return
        }

        initialized = try {
            val config = AppMetricaConfig.newConfigBuilder(apiKey).build()
            AppMetrica.activate(app, config)
            AppMetrica.enableActivityAutoTracking(app)

            true
        } catch (t: Throwable) {
            Logger.logError(t)
            false
        }
    }

    fun reportError(msg: String, throwable: Throwable) {
        if (!initialized) {
            return
        }
        AppMetrica.reportError(msg, throwable)
    }

    fun reportEvent(event: String, map: Map<String, Any>?) {
        if (!initialized) {
            return
        }
        AppMetrica.reportEvent(event, map)
    }
}
