package app.brivaza

import K4.FusedBatteryProvider

import N4.ConnectionController
import N4.PinnedDeviceController

import U4.DeviceConnectionManager
import U4.DeviceModelStore
import U4.PinnedDeviceProvider

import Z4.UserEventLogger

import app.telriren.core.TextResources
import app.telriren.core.ThreadScopes

import o5.PairedDeviceState

import p5.NavigationIntentScheduler

import wear.main.WearMainViewModel

import app.bluetooth2.WearRequestController

import app.wear.sync.PinnedDeviceSync
import app.wear.sync.RecurrentRequestSender

import wear.tile.WearTileScreenHolder
import wear.tile.WearTileScreenModel

/**
 * Builds the wear screen models once, and they all run their coroutines in
 * threadUtil.defaultScope.
 */
class WearDeviceComponent(threadUtil: ThreadScopes,
                          pinnedDevice: PinnedDeviceProvider,
                          deviceModelHolder: DeviceModelStore,
                          chooserModel: PinnedDeviceController,
                          textResources: TextResources,
                          phoneNavigationIntentScheduler: NavigationIntentScheduler,
                          wearablePairedDeviceState: PairedDeviceState,
                          logger: UserEventLogger,
                          fusedBatteryInfoProvider: FusedBatteryProvider,
                          wearRequestController: WearRequestController,
                          deviceStateController: DeviceConnectionManager,
                          toggleStateController: ConnectionController) {
    private val threadUtil: ThreadScopes = threadUtil
    /**
     * One sender instance is shared by the pinned-device sync and the main view model.
     */
    private val wearRequestAdapter = RecurrentRequestSender(wearRequestController, threadUtil)
    private val pinnedDeviceModel = PinnedDeviceSync(
        pinnedDevice = pinnedDevice,
        deviceModelHolder = deviceModelHolder,
        recurrentRequestSender = wearRequestAdapter,
        scope = threadUtil.defaultScope,
    )
    /**
     * Must stay above devicePickerPresenter and deviceBatteryMonitor, which both take this
     * instance; initializers run in declaration order.
     */
    private val wearSyncController = WearTileScreenModel(
        scope = threadUtil.defaultScope,
        pinnedDevice = pinnedDevice,
        deviceStateController = deviceStateController,
        toggleStateController = toggleStateController,
        logger = logger,
        chooserModel = chooserModel,
        wearablePairedDeviceState = wearablePairedDeviceState,
        deviceModelStore = deviceModelHolder,
        fusedBatteryProvider = fusedBatteryInfoProvider,
        phoneNavigationIntentScheduler = phoneNavigationIntentScheduler,
    )
    private val devicePickerPresenter = WearMainViewModel(
        importNotification = chooserModel,
        scope = threadUtil.defaultScope,
        textResources = textResources,
        phoneNavigationIntentScheduler = phoneNavigationIntentScheduler,
        wearablePairedDeviceState = wearablePairedDeviceState,
        wearSyncController = wearSyncController,
        recurrentSender = wearRequestAdapter,
    )
    private val deviceBatteryMonitor = WearTileScreenHolder(wearSyncController, threadUtil.defaultScope)

    /**
     * Returns the instance built at construction, so every caller shares its state.
     */
    fun getNavigationPresenter(): WearMainViewModel = devicePickerPresenter

    fun getDeviceSyncController(): WearTileScreenModel = wearSyncController
}
