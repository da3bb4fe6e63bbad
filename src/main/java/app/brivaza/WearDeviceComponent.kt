/*
 * Builds and wires the wearable-side objects from the injected controllers, providers and thread
 * scopes, and exposes the main view model and the tile screen model. Every object built here runs
 * on threadUtil.defaultScope. One PhonePinnedDeviceProvider adapter is shared by PinnedDeviceSync
 * and WearMainViewModel. One WearTileScreenModel is shared by WearMainViewModel and
 * WearTileScreenHolder. Because Kotlin runs property initializers top to bottom, each shared
 * instance must be declared above the fields that take it.
 */
package app.brivaza

import app.battery.FusedBatteryProvider

import app.chooser.ConnectionController
import app.chooser.PinnedDeviceController

import app.device.DeviceStateController
import app.device.DeviceModelStore
import app.device.PinnedDeviceProvider

import app.analytics.UserEventLogger

import app.telriren.core.StringResources
import app.telriren.core.ThreadScopes

import app.availability.PairedDeviceState

import app.navigation.PhoneNavigationIntentScheduler

import wear.main.WearMainViewModel

import app.bluetooth2.WearRequestController

import app.wear.sync.PinnedDeviceSync
import app.wear.sync.PhonePinnedDeviceProvider

import wear.tile.WearTileScreenHolder
import wear.tile.WearTileScreenModel

class WearDeviceComponent(threadUtil: ThreadScopes,
                          pinnedDevice: PinnedDeviceProvider,
                          deviceModelHolder: DeviceModelStore,
                          chooserModel: PinnedDeviceController,
                          textResources: StringResources,
                          phoneNavigationIntentScheduler: PhoneNavigationIntentScheduler,
                          wearablePairedDeviceState: PairedDeviceState,
                          logger: UserEventLogger,
                          fusedBatteryInfoProvider: FusedBatteryProvider,
                          wearRequestController: WearRequestController,
                          deviceStateController: DeviceStateController,
                          toggleStateController: ConnectionController) {
    /**
     * Declared first because pinnedDeviceModel and mainViewModel both take this instance, so it
     * must exist before their initializers run.
     */
    private val wearRequestAdapter = PhonePinnedDeviceProvider(wearRequestController, threadUtil)
    /**
     * Links the local pinned device and model store with the phone-side provider adapter.
     */
    private val pinnedDeviceModel = PinnedDeviceSync(
        pinnedDeviceProvider = pinnedDevice,
        deviceModelHolder = deviceModelHolder,
        phonePinnedDeviceProvider = wearRequestAdapter,
        scope = threadUtil.defaultScope,
    )
    /**
     * Must stay above mainViewModel and tileScreenHolder, which both take this
     * instance; initializers run in declaration order.
     */
    private val tileScreenModel = WearTileScreenModel(
        scope = threadUtil.defaultScope,
        pinnedDevice = pinnedDevice,
        deviceStateController = deviceStateController,
        toggleStateController = toggleStateController,
        userEventLogger = logger,
        chooserModel = chooserModel,
        pairedDeviceState = wearablePairedDeviceState,
        deviceModelHolder = deviceModelHolder,
        fusedBatteryInfoProvider = fusedBatteryInfoProvider,
        navigationIntentScheduler = phoneNavigationIntentScheduler,
    )
    private val mainViewModel = WearMainViewModel(
        chooserModel = chooserModel,
        scope = threadUtil.defaultScope,
        textResources = textResources,
        phoneNavigationIntentScheduler = phoneNavigationIntentScheduler,
        pairedDeviceState = wearablePairedDeviceState,
        tileScreenModel = tileScreenModel,
        phonePinnedDeviceProvider = wearRequestAdapter,
    )
    /**
     * Built last, from the same tileScreenModel instance that getTileScreenModel returns.
     */
    private val tileScreenHolder = WearTileScreenHolder(tileScreenModel, threadUtil.defaultScope)

    /**
     * Both getters return the instances built at construction, so every caller shares one view
     * model and one tile model.
     */
    fun getMainViewModel(): WearMainViewModel = mainViewModel

    fun getTileScreenModel(): WearTileScreenModel = tileScreenModel
}
