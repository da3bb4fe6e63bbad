/*
 * Merges the tracker's battery readings into a single state for the current device, where each
 * part (left, right, case) keeps its last known level and the time it was last reported. One
 * coroutine collects readings and either merges them into the current state, restores a saved
 * state when a different device appears, or builds a new state from the reading alone. A second
 * coroutine writes every new state back. Levels are saved through BatteryInfoCache and the three
 * times go to a separate storage under address-prefixed keys, where readFusedInfo finds them
 * later.
 */
package app.battery

import app.battery.scan.BatteryInfo
import app.bluetooth.BtDevice
import app.telriren.core.Logger
import app.telriren.core.ThreadScopes
import app.telriren.core.select
import app.device.DeviceModelStore
import app.storage.KeyValueStorageProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

open class FusedBatteryProvider(
        batteryInfoTracker: BatteryInfoTracker,
        deviceModelHolder: DeviceModelStore,
        keyValueStorageProvider: KeyValueStorageProvider,
        threadUtil: ThreadScopes) {

    /**
     * Levels use the cache's own storage, and the times live in a second storage; both are keyed
     * by device address.
     */
    private val batteryInfoCache = BatteryInfoCache(deviceModelHolder,
            keyValueStorageProvider.getStorage("fused_batteries"))
    private val keyValueStorage = keyValueStorageProvider.getStorage("fused_batteries_meta")
    /**
     * Starts as null and holds one device at a time; a reading for another device replaces the
     * whole state.
     */
    private val mutableState = MutableStateFlow<FusedBatteryInfo?>(null)
    open val state: StateFlow<FusedBatteryInfo?>
        get() = mutableState

    init {
        threadUtil.defaultScope.launch {
            batteryInfoTracker.batteryInfoFlow.filterNotNull()
                    .collect { info ->
                        val state = mutableState.value
                        // A reading for another device reloads that device's saved state instead
                        // of merging into the current one; when readFusedInfo gives null, the
                        // reading alone starts a fresh state.
                        val currentState = if (state != null && state.device == info.device) {
                            mutableState.value
                        } else {
                            readFusedInfo(info.device)
                        }
                        when (val batteryInfo = info.battery) {
                            is BatteryInfo -> {
                                if (currentState == null) {
                                    mutableState.value = toFusedBatteryInfo(info)
                                } else {
                                    when (val batt = currentState.battery) {
                                        is BatteryInfo -> mergeFusedInfo(currentState, batt, batteryInfo)
                                        else -> {
                                            // A current state whose battery is not a BatteryInfo
                                            // can't be merged, so the reading replaces it.
                                            Logger.log("Cached fused data not supported: $info")
                                            mutableState.value = toFusedBatteryInfo(info)
                                        }
                                    }
                                }
                            }
                            else -> {
                                Logger.log("Fused provider not supports this type of battery info: $info")
                                mutableState.value = toFusedBatteryInfo(info)
                            }
                        }

                    }
        }
        // Writes run on threadUtil.dispatcher. StateFlow skips values equal to the current one,
        // and FusedBatteryInfo is a data class, so an update that changes nothing is not written
        // again; a slow write can also skip states in between, leaving only the latest to be
        // saved.
        threadUtil.defaultScope.launch(threadUtil.dispatcher) {
            state.filterNotNull().collect { info -> writeFusedInfo(info) }
        }
    }

    /**
     * A null level in the update keeps the previous one. Example: previous left 0.8, right 0.6;
     * update left null, right 0.5 gives left 0.8, right 0.5. Charging flags, unset and updatedAt
     * always come from the update. Each time goes through select with whether the update
     * carried that part.
     */
    private fun mergeFusedInfo(info: FusedBatteryInfo, previous: BatteryInfo, update: BatteryInfo) {
        // The device comes from info, which always matches the reading's device, because the
        // caller either checked it or loaded the state for that device.
        val newInfo = FusedBatteryInfo(
                info.device,
                BatteryInfo(
                        update.left ?: previous.left,
                        update.right ?: previous.right,
                        update.case ?: previous.case,
                        update.leftCharging,
                        update.rightCharging,
                        update.caseCharging,
                        update.unset,
                        update.updatedAt
                ),
                select(update.left != null, update.updatedAt, info.leftUpdateTime),
                select(update.right != null, update.updatedAt, info.rightUpdateTime),
                select(update.case != null, update.updatedAt, info.caseUpdateTime)
        )
        mutableState.value = newInfo
    }

    private fun readFusedInfo(device: BtDevice): FusedBatteryInfo? {
        // Without a stored battery there is no fused state, whatever times are saved.
        val battery = batteryInfoCache.getBatteryInfo(device) ?: return null
        return try {
            // All three time keys must be present; a missing one ends in null through the return
            // inside the try.
            val l = keyValueStorage["${device.address}/leftTime"] ?: return null
            val leftTime = l.toLong()
            val r = keyValueStorage["${device.address}/rightTime"] ?: return null
            val rightTime = r.toLong()
            val c = keyValueStorage["${device.address}/caseTime"] ?: return null
            val caseTime = c.toLong()
            FusedBatteryInfo(device, battery, leftTime, rightTime, caseTime)
        } catch (e: NumberFormatException) {
            Logger.logError(e)
            null
        }
    }

    private fun writeFusedInfo(info: FusedBatteryInfo) {
        // The battery goes through update, so the cache's in-memory entry for the device is
        // dropped and the next read decodes the stored value.
        batteryInfoCache.update(DeviceBatteryInfo(info.device, info.battery))
        // The times are stored as decimal strings, the form readFusedInfo parses back with toLong.
        keyValueStorage.putAll(
                mapOf(
                        "${info.device.address}/leftTime" to info.leftUpdateTime.toString(),
                        "${info.device.address}/rightTime" to info.rightUpdateTime.toString(),
                        "${info.device.address}/caseTime" to info.caseUpdateTime.toString()
                ))
    }

    /**
     * Builds the fused state from one reading: each part's time is the reading time when the
     * reading carries that part, and the battery's unset value otherwise.
     */
    private fun toFusedBatteryInfo(info: DeviceBatteryInfo): FusedBatteryInfo {
        val battery = info.battery
        fun timeOf(level: Float?) = select(level != null, battery.updatedAt, battery.unset)
        return when (battery) {
            is BatteryInfo -> FusedBatteryInfo(info.device, battery, timeOf(battery.left),
                    timeOf(battery.right), timeOf(battery.case))
        }
    }
}
