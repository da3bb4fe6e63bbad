/*
 * Builds and holds the application's object graph from an Environment, a Context and an
 * IntentFactory. The companion stores these three through install, and the first read of component
 * builds one instance from them; later reads return that same instance. Construction runs the
 * property initialisers top to bottom: filtered event loggers feed one UserEventLogger, which goes
 * into AppCore together with the bluetooth dependencies and storage, and the later properties are
 * built from that core. handleIntent and createDataLayerListener route incoming intents and
 * wearable messages into the core.
 */
package com.valvivel.telriren

import app.analytics.AppMetricaEventLogger
import app.analytics.EventLogger
import app.analytics.BluetoothEventTracker
import app.analytics.DebugLogViewModel
import app.analytics.FirebaseEventLogger
import app.analytics.LogcatEventLogger
import app.analytics.SwitchableEventLogger
import app.analytics.UserEventLogger
import filters.EventLoggerFilters
import filters.FilterType
import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import bluetooth.BluetoothDependencies
import com.google.android.gms.wearable.WearableListenerService
import app.bluetooth.BluetoothConnectionManager
import app.bluetooth.MockBluetoothController
import com.valvivel.telriren.util.AppMocks
import app.telriren.core.LogSettings
import app.telriren.core.IntentFactory
import app.telriren.core.StuckTileDetector
import app.brivaza.MessageListener
import app.brivaza.MessageRouter
import app.events.AppMessage
import domain.AppCore
import app.environment.Environment
import app.broadcast.NotificationEventParser
import app.battery.notification.NotificationHelper
import app.storage.KeyValueStorageProvider
import wear.WearNotifier

class AppComponent(
    val appContext: Context,
    val env: Environment,
    val intentProvider: IntentFactory
) {
    /**
     * This is declared before loggers because loggers reads it during initialisation, so the list
     * entry and DebugLogViewModel share one proxy.
     */
    private val debugLogProxy: SwitchableEventLogger = SwitchableEventLogger()
    /**
     * The debug screen's filter boxes: each logger below logs only while its filter is on.
     */
    private val filters = EventLoggerFilters()

    /**
     * Order: Firebase, then the plain logger, then Logcat when debug or any mock is on. The
     * switchable debug log proxy is added only in debug.
     */
    private val loggers: List<EventLogger> = mutableListOf<EventLogger>().apply {
        add(FirebaseEventLogger().filteredBy(FilterType.FIREBASE))
        add(AppMetricaEventLogger().filteredBy(FilterType.APP_METRICA))
        if (env.debugEnv || env.hasMocks()) {
            add(LogcatEventLogger().filteredBy(FilterType.LOGCAT))
        }
        if (env.debugEnv) {
            add(debugLogProxy.filteredBy(FilterType.DEBUG_LOG))
        }
    }
    private val eventLogger: UserEventLogger = UserEventLogger(loggers)
    /**
     * AppMocks exists only when hasMocks is true, and requireMocks depends on that.
     */
    private val mocks: AppMocks? = if (env.hasMocks()) AppMocks() else null
    private val eventTracker = BluetoothEventTracker(eventLogger)
    private val manager = BluetoothDependencies(env, appContext, eventTracker, mocks)
    private val modules = AppCore(env, manager, eventLogger, KeyValueStorageProvider(appContext), filters)

    /**
     * This block must stay below modules, because property initialisers run in declaration order.
     * It throws ClassCastException if the bluetooth mock is on but deviceConnector is not a
     * MockBluetoothController.
     */
    init {
        if (env.mocks.bluetooth()) {
            val controller = modules.deviceConnector() as MockBluetoothController
            controller.bindDomain(modules)
        }
    }

    val core get() = modules
    /**
     * The session tracker is created only on first access to sessionTracker, not with the component.
     */
    val sessionTracker by lazy { modules.sessionTracker() }
    val threadScopes = modules.threadScopes()
    val snackbarHolder = modules.notifier()
    val controller = modules.deviceConnector()
    private val bluetoothViewModel = modules.bluetoothViewModel()
    private val tileIconMapper = modules.tileIconMapper()
    val permissionController = modules.permissionController()
    val pinnedDeviceProvider = modules.pinnedDeviceProvider()
    val batteryInfoTracker = modules.batteryInfoTracker()
    val chooserModel = modules.pinnedDeviceController()
    val tileStateModel = modules.tileStateModel()
    /**
     * Exists only in debug, which matches the only case where debugLogProxy is in the loggers
     * list.
     */
    val debugLogViewModel: DebugLogViewModel? = if (env.debugEnv) {
        DebugLogViewModel(modules.threadScopes(), env, debugLogProxy, modules.storageProvider())
    } else {
        null
    }
    val userEventLogger get() = eventLogger
    private val wearNotifier = WearNotifier(appContext, modules.clock(), pinnedDeviceProvider, threadScopes, modules.permissionController())
    val notificationHelper = NotificationHelper(
        app = appContext,
        userEventLogger = eventLogger,
        batteryNotificationController = modules.notificationController(),
        broadcastDispatcher = modules.notificationEvents(),
        threadUtil = modules.threadScopes(),
        deviceModelHolder = modules.deviceModelStore(),
        intentProvider = intentProvider
    )
    val eventLog = modules.eventLog()
    /**
     * Each call builds a new listener that parses messages with AppMessage.parse and hands them to
     * receive. The bound reference calls eventStream once, when the listener is built, so the
     * listener keeps that stream.
     */
    fun createDataLayerListener(dataLayerListenerService: WearableListenerService) =
        MessageListener(MessageRouter(AppMessage::parse, modules.eventStream()::receive))
    val stuckTileDetector = StuckTileDetector(
        threadUtil = modules.threadScopes(),
        userEventLogger = eventLogger
    )
    val fusedBatteryProvider = modules.fusedBatteryProvider()

    /**
     * The intent goes to the connection manager first and is parsed as a notification event only
     * after that. An intent that yields no event stops after the first step.
     */
    fun handleIntent(intent: Intent) {
        (controller as? BluetoothConnectionManager)?.handleIntent(intent)
        val event = NotificationEventParser.fromIntent(intent) ?: return
        modules.notificationEvents().dispatch(event)
    }

    @Keep
    fun requireMocks(): AppMocks {
        // Throws NullPointerException when no mock flag is set, because mocks is then null. @Keep
        // stops shrinking tools from removing the method.
        return mocks!!
    }

    /**
     * The wrapper checks its filter on every call, so switching a filter takes effect on the next
     * event without rebuilding loggers. this@filteredBy is the wrapped logger, not the wrapper.
     */
    private fun EventLogger.filteredBy(filter: FilterType): EventLogger = object : EventLogger {
        override fun log(event: String, params: Map<String, @JvmSuppressWildcards Any>?) {
            if (filters.isEnabled(filter)) this@filteredBy.log(event, params)
        }
    }

    /**
     * Returns true when any of the three mock flags is on; as in App.config, all false means no
     * Logcat logger and no AppMocks.
     */
    private fun Environment.hasMocks() =
        mocks.bluetooth() || mocks.wear() || mocks.dataLayer()

    companion object {
        @Volatile
        private var currentEnv: Environment? = null
        @Volatile
        private var currentContext: Context? = null
        @Volatile
        private var currentIntentProvider: IntentFactory? = null

        // The lazy delegate is synchronized by default, so concurrent first reads build only one
        // component. Reading it before install throws with the message below. Only the context is
        // checked; the other two are forced non-null because install sets all three together.
        val component: AppComponent by lazy {
            val c = currentContext
                ?: throw NullPointerException("Someone is accessing application component before App!")
            val created = AppComponent(
                appContext = c,
                env = currentEnv!!,
                intentProvider = currentIntentProvider!!
            )
            if (LogSettings.isEnabled) {
                val line = "Application component cold start detected(${created.env})!"
                LogSettings.logger.log("AppComponent", line)
                LogSettings.debugLog?.log("AppComponent", line)
            }
            created
        }

        // This only stores the values and builds nothing. Calling it after component has been read
        // does not change the instance already built.
        fun install(c: Context, env: Environment, intentProvider: IntentFactory) {
            currentContext = c
            currentEnv = env
            currentIntentProvider = intentProvider
        }
    }
}
