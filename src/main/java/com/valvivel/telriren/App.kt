/*
 * Sets up process-wide state when the application starts. onCreate configures logging and
 * analytics, hands the fixed Environment held in config to AppComponent, and then schedules the
 * battery update job. AppComponent builds its graph lazily from those stored values, so install
 * must run before any code reads AppComponent.component.
 */
package com.valvivel.telriren

import android.app.Application
import android.os.Build
import androidx.work.Configuration
import app.telriren.core.AppMetricaTracker
import app.telriren.core.DefaultIntents
import app.telriren.core.FirebaseAnalyticsHolder
import app.telriren.core.Logger
import app.telriren.core.LogSettings
import app.environment.Environment
import app.environment.FormFactor
import app.environment.LogHandlerFactory
import com.valvivel.telriren.battery.background.BatteryUpdateJob
import mocks.Mocks

class App : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object {
        // With every mock flag false and debugEnv false, AppComponent adds only the Firebase and
        // AppMetrica loggers and creates no AppMocks.
        val config = Environment(
            debugEnv = false,
            debugPanel = false,
            androidEnv = true,
            formFactor = FormFactor.PHONE,
            androidSdk = Build.VERSION.SDK_INT,
            mocks = Mocks(false, false, false),
            debugAtLaunch = false,
            fileProviderAuthorities = "com.valvivel.telriren.files",
            failOnAsserts = false
        )

        fun install(app: Application) {
            AppComponent.install(app, config, DefaultIntents)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Logger.setEnvironment(LogHandlerFactory.createLogger(config))
        // Because debugEnv is false here, the cold-start line in AppComponent.component is not
        // logged.
        LogSettings.isEnabled = config.debugEnv
        FirebaseAnalyticsHolder.init(this)
        AppMetricaTracker.init(this, "YOUR_APPMETRICA_API_KEY")
        install(this)
        BatteryUpdateJob.schedule(this)
    }
}
