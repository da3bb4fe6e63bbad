/*
 * Builds the app's whole object graph once, from the dependencies, storage provider and event
 * logger it is given. Property initialisers run top to bottom, so each part is declared after
 * everything it takes. The form factor picks several pieces. On WEAR, connection, battery scans
 * and phone screens go through WearRequestController requests, and a WearDeviceComponent exists.
 * On the phone, the platform connector and request handler are used, and a WearRequestProcessor is
 * subscribed to answer the watch. Activities attach through bindSession, the tile uses navigation
 * and toggle, and the accessors at the end hand out the shared instances.
 */
package domain

import app.analytics.UserEventLogger
import app.availability.PairedDeviceState
import app.battery.BatteryInfoCache
import app.battery.BatteryInfoTracker
import app.battery.FastUpdateReason
import app.battery.FusedBatteryProvider
import app.battery.notification.BatteryNotificationController
import app.battery.notification.PodsRechargeDetector
import app.battery.scan.RecurrentRequestHandler
import app.bluetooth.BluetoothViewModel
import app.bluetooth.DeviceConnectionManager
import app.device.DeviceStateController
import app.bluetooth.WearPhoneRequester
import app.bluetooth2.WearRequestProcessor
import app.bluetooth2.WearRequestController
import app.brivaza.BrivaZaDispatcher
import app.brivaza.WearDeviceComponent
import app.broadcast.BroadcastDispatcher
import app.chooser.AutoConfigSelector
import app.chooser.ChooserWarnings
import app.chooser.ConnectionController
import app.chooser.PinnedDeviceController
import app.dependencies.PlatformDependencies
import app.device.DeviceModelStore
import app.device.PinnedDeviceProvider
import app.domain.BluetoothDomain
import app.environment.Environment
import app.environment.FormFactor
import app.environment.TimeoutMillis
import app.events.AppMessage
import app.events.EventStream
import app.experiments.ExperimentsController
import app.intents.IntentTarget
import app.navigation.Navigation
import app.navigation.PhoneNavigationIntentScheduler
import app.ratereview.RateUsModel
import app.ratereview.UserSessionTracker
import app.scan.ScanController
import app.snackbar.SnackbarHolder
import app.storage.KeyValueStorageProvider
import app.telriren.core.Clock
import app.telriren.core.ThreadScopes
import app.telriren.core.TimeoutConfig
import connection.ConnectHistoryRepository
import connection.ConnectionDetailsChannel
import filters.EventLoggerFilters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import navigation.PhoneNavigationIntent
import permissions.PermissionController
import scan.history.ScanHistoryManager
import scan.history.ScanResultsCollector
import session.SessionBinding
import tile.TileIconMapper
import tile.TileStateModel
import tiles.TileAction
import ui.permission.PermissionWarningController

/**
 * The app's core: builds the platform-independent parts on [deps] once and joins them. On WEAR the
 * device connector asks the phone, and the wear models are built.
 */
class AppCore(
    private val env: Environment,
    private val deps: PlatformDependencies,
    private val eventLogger: UserEventLogger,
    private val storageProvider: KeyValueStorageProvider,
    private val eventLog: EventLoggerFilters,
) : BluetoothDomain {
    /**
     * One ThreadScopes object is shared by the components below. They take their default, IO or
     * main scope from it.
     */
    private val threadScopes = ThreadScopes(Dispatchers.Main)
    /**
     * This wall-clock source in milliseconds is passed to the request controller, the notification
     * controller and the phone's request processor.
     */
    private val clock = Clock { System.currentTimeMillis() }
    private val timeoutConfig = TimeoutConfig()
    private val textResources = deps.getStringResources()
    private val snackbarHolder = SnackbarHolder()
    val permissionStateProvider = deps.getPermissionStateProvider(threadScopes)
    /**
     * This single PermissionController instance is passed to the connector, the Bluetooth view
     * model, the connection controller and the chooser warnings.
     */
    val permissionController = PermissionController(permissionStateProvider)
    /**
     * Both of these are built on storageProvider. The same instances go to most components below,
     * so they all read one pinned device and one model store.
     */
    private val pinnedDeviceProvider = PinnedDeviceProvider(storageProvider)
    private val deviceModelStore = DeviceModelStore(storageProvider)
    /**
     * The tracker is lazy, so it is created only when sessionTracker() or rateUsModel first reads
     * it.
     */
    private val sessionTracker by lazy { UserSessionTracker(storageProvider) }

    // The phone and the watch talk through these, each way.
    private val eventStream = EventStream()
    /**
     * The controller is built for both form factors. On the watch it sends requests to the phone.
     * On the phone, subscribe below makes it deliver the watch's requests to WearRequestProcessor.
     */
    private val wearRequestController = WearRequestController(eventStream, threadScopes.defaultScope, env, clock)
    private val pairedDeviceState = PairedDeviceState(deps.getWearablePlatformApi(), threadScopes.defaultScope)
    private val messageDispatcher = BrivaZaDispatcher(
        eventStream.outgoing(), AppMessage.PATH, threadScopes.defaultScope, pairedDeviceState, deps.getWearablePlatformApi()
    )

    /**
     * The connector is chosen once at construction. Every component below that takes
     * deviceConnector gets this same instance for the life of the core.
     */
    private val deviceConnector = if (env.formFactor == FormFactor.WEAR) {
        WearPhoneRequester(wearRequestController, threadScopes)
    } else {
        deps.getDeviceConnector(threadScopes, permissionController)
    }
    private val bluetoothViewModel = BluetoothViewModel(deviceConnector, threadScopes, permissionController)
    private val connectionDetailsChannel = ConnectionDetailsChannel(threadScopes)
    private val deviceStateController = DeviceStateController(
        pinnedDeviceProvider, deviceConnector, connectionDetailsChannel, threadScopes, TimeoutMillis()
    )
    /**
     * This DeviceConnectionManager instance is shared by ConnectionController and TileStateModel.
     */
    private val userConnectIntention = DeviceConnectionManager(deviceStateController, deviceConnector, eventLogger)
    private val connectionController = ConnectionController(
        userConnectIntention, deviceStateController, pinnedDeviceProvider, permissionController, eventLogger, threadScopes, env.formFactor
    )

    /**
     * One collector is handed to ScanController, BatteryInfoTracker, ScanHistoryManager and, on
     * the phone, WearRequestProcessor.
     */
    private val scanResultsCollector = ScanResultsCollector(threadScopes.defaultScope, threadScopes.ioScope)
    // The watch asks the phone for the battery; the phone scans for it.
    private val scanController = ScanController(
        if (env.formFactor == FormFactor.WEAR) RecurrentRequestHandler(wearRequestController, threadScopes) else deps.getRequestHandler(),
        scanResultsCollector, threadScopes, eventLogger
    )
    /**
     * The cache lives in the "battery_info" storage, which is its own SharedPreferences file.
     */
    private val batteryInfoCache = BatteryInfoCache(deviceModelStore, storageProvider.getStorage("battery_info"))
    private val batteryInfoTracker = BatteryInfoTracker(
        deviceModelStore, deviceStateController, pinnedDeviceProvider, batteryInfoCache, eventLogger, threadScopes, scanResultsCollector, scanController
    )
    /**
     * The notification controller, the chooser model and the wear component all get this one
     * instance.
     */
    private val fusedBatteryProvider = FusedBatteryProvider(batteryInfoTracker, deviceModelStore, storageProvider, threadScopes)
    private val scanHistoryManager = ScanHistoryManager(scanResultsCollector, storageProvider, threadScopes)
    private val connectHistoryRepository = ConnectHistoryRepository(connectionDetailsChannel, storageProvider, threadScopes)
    private val notificationEvents = BroadcastDispatcher()
    /**
     * PodsRechargeDetector is built inline and is handed only to this controller.
     */
    private val notificationController = BatteryNotificationController(
        fusedBatteryProvider,
        PodsRechargeDetector(scanHistoryManager, connectHistoryRepository, pinnedDeviceProvider, threadScopes, deviceModelStore, deviceStateController),
        storageProvider, notificationEvents, threadScopes, eventLogger, clock
    )

    /**
     * The next line hands this same instance to ChooserWarnings.
     */
    internal val warningModel = PermissionWarningController(permissionController, deviceModelStore, textResources)
    private val chooserWarnings = ChooserWarnings(textResources, permissionController, snackbarHolder, eventLogger, warningModel)
    /**
     * The activity collects this. chooserModel, the phone's request processor and navigation below
     * all emit into it.
     */
    val tileActionHub = Navigation()
    val chooserModel = PinnedDeviceController(
        pinnedDeviceProvider, deviceStateController, connectionController, bluetoothViewModel, deviceModelStore, fusedBatteryProvider,
        batteryInfoTracker, eventLogger, textResources, chooserWarnings, threadScopes, tileActionHub, env
    )
    private val autoConfigSelector = AutoConfigSelector(bluetoothViewModel, pinnedDeviceProvider, deviceModelStore, threadScopes, eventLogger)
    private val tileIconMapper = TileIconMapper()
    private val tileStateModel = TileStateModel(
        textResources, userConnectIntention, deviceConnector, pinnedDeviceProvider, bluetoothViewModel, deviceStateController,
        batteryInfoTracker, tileIconMapper, threadScopes
    )
    /**
     * The model is lazy, so RateUsModel and its ExperimentsController are built on first access
     * only.
     */
    internal val rateUsModel by lazy { RateUsModel(sessionTracker, env, ExperimentsController(storageProvider), storageProvider) }

    private val phoneNavigationIntentScheduler = PhoneNavigationIntentScheduler(wearRequestController, threadScopes.defaultScope)
    /**
     * This is non-null exactly on WEAR. navigation and toggle test it instead of checking
     * env.formFactor again.
     */
    private val wearDeviceComponent = if (env.formFactor == FormFactor.WEAR) {
        WearDeviceComponent(
            threadScopes, pinnedDeviceProvider, deviceModelStore, chooserModel, textResources, phoneNavigationIntentScheduler,
            pairedDeviceState, eventLogger, fusedBatteryProvider, wearRequestController, deviceStateController, connectionController
        )
    } else {
        // The phone answers the watch's requests.
        wearRequestController.subscribe(
            WearRequestProcessor(
                deviceConnector, pinnedDeviceProvider, scanResultsCollector, deviceModelStore, threadScopes.defaultScope, clock,
                tileActionHub, eventLogger
            )
        )
        // On the phone, this branch only registers the processor. The null result is what
        // navigation and toggle read as "not a watch".
        null
    }

    /**
     * Opens a phone screen: on the watch the phone is asked to, on the phone the activity does.
     */
    val navigation = Navigator { intent ->
        if (wearDeviceComponent != null) {
            // On the watch this returns at once and the phone opens the screen. A failed send is
            // only logged.
            phoneNavigationIntentScheduler.schedule(intent)
        } else {
            // The when is used as an expression, so adding a PhoneNavigationIntent value without a
            // branch here stops the code from compiling.
            val target = when (intent) {
                PhoneNavigationIntent.MAIN_SCREEN -> IntentTarget.APP_MAIN_SCREEN
                PhoneNavigationIntent.BLUETOOTH_ENABLE -> IntentTarget.BLUETOOTH_ENABLE
                PhoneNavigationIntent.BLUETOOTH_SETTINGS -> IntentTarget.BLUETOOTH_SETTINGS
            }
            // emit suspends, so it is launched on defaultScope. The shared flow uses default
            // settings with no replay, so an action emitted while the activity is not collecting
            // is not kept.
            threadScopes.defaultScope.launch { tileActionHub.navigate(TileAction.Navigate(target)) }
        }
    }

    /**
     * Connects the pinned device when it is disconnected and disconnects it when connected.
     */
    val toggle = Toggle {
        if (wearDeviceComponent != null) {
            // On the watch, the wear tile screen model decides the toggle itself.
            wearDeviceComponent.getTileScreenModel().toggleConnection()
        } else {
            // The callback receives the current state and the opposite action is taken. For
            // example, connected = true leads to onDisconnectClick.
            tileStateModel.checkConnection { connected ->
                if (connected) tileStateModel.onDisconnectClick() else tileStateModel.onConnectClick()
            }
        }
    }

    /**
     * This is a fun interface, so navigation above can be built from a lambda. Toggle below works
     * the same way.
     */
    fun interface Navigator {
        fun navigate(intent: PhoneNavigationIntent)
    }

    fun interface Toggle {
        fun toggle()
    }

    /**
     * While the activity is resumed, the device list is refreshed and the pinned device's battery
     * is updated fast.
     */
    fun bindSession(scope: CoroutineScope): SessionBinding = object : SessionBinding {
        // The activity may resume it twice in a row; the second call changes nothing.
        private var resumed = false

        // ACTIVITY is added as a fast-update reason here and removed in pause. The resumed flag
        // keeps each add matched by exactly one removal.
        override fun resume() {
            if (resumed) return
            resumed = true
            bluetoothViewModel.onResume()
            batteryInfoTracker.addFastUpdateReason(FastUpdateReason.ACTIVITY)
            chooserModel.startFastUpdate()
            eventLogger.logChooserScreenOpened()
        }

        // Nothing happens unless resume ran, so an unmatched pause removes no reason and logs no
        // close.
        override fun pause() {
            if (!resumed) return
            resumed = false
            batteryInfoTracker.removeFastUpdateReason(FastUpdateReason.ACTIVITY)
            chooserModel.cancelUpdates()
            eventLogger.logChooserScreenClosed()
        }
    }

    /**
     * This returns the single TimeoutConfig built above.
     */
    override fun timeoutConfig() = timeoutConfig
    /**
     * events() returns the permission controller itself.
     */
    override fun events() = permissionController

    /**
     * Reading this builds the lazy tracker if rateUsModel has not already done so.
     */
    fun sessionTracker() = sessionTracker
    fun threadScopes() = threadScopes
    fun notifier() = snackbarHolder
    fun deviceConnector() = deviceConnector
    fun bluetoothViewModel() = bluetoothViewModel
    fun tileIconMapper() = tileIconMapper
    fun permissionController() = permissionController
    fun pinnedDeviceProvider() = pinnedDeviceProvider
    fun batteryInfoTracker() = batteryInfoTracker
    fun pinnedDeviceController() = chooserModel
    fun tileStateModel() = tileStateModel
    fun storageProvider() = storageProvider
    fun clock() = clock
    fun notificationController() = notificationController
    fun notificationEvents() = notificationEvents
    fun eventLog() = eventLog
    fun deviceModelStore() = deviceModelStore
    fun fusedBatteryProvider() = fusedBatteryProvider
    /**
     * The scan history manager is exposed under this name.
     */
    fun batteryStats() = scanHistoryManager
    fun eventStream() = eventStream
    fun scanController() = scanController
    fun deviceStateController() = deviceStateController
}
