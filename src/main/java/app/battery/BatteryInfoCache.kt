/*
 * Keeps each device's last battery reading as a JSON string in key-value storage, keyed by device
 * address, with an in-memory map in front of it. update serializes a reading, writes it, then
 * drops that device's map entry. getBatteryInfo answers from the map, or for known models decodes
 * the stored string and remembers the result. Failures to encode or decode are logged and treated
 * as no value.
 */
package app.battery

import app.battery.scan.BatteryInfo
import app.battery.scan.BatteryState
import app.bluetooth.BtDevice
import app.telriren.core.Logger
import app.telriren.core.exhaustive
import app.device.DeviceModel
import app.device.DeviceModelStore
import app.storage.KeyValueStorage
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

open class BatteryInfoCache(
        private val deviceModelHolder: DeviceModelStore,
        private val prefs: KeyValueStorage
) {
    /**
     * Filled only by getBatteryInfo and dropped by update, so the next read sees the stored value.
     * Null results are not cached, so a device with nothing stored is read again on every call.
     */
    private val cache: MutableMap<BtDevice, BatteryState> = mutableMapOf()


    /**
     * encodeDefaults writes properties that still hold their default values too, so the stored
     * string carries every field.
     */
    private val json: Json = Json {
       encodeDefaults = true
    }

    private fun encodeFields(it: BatteryInfo): BatteryInfo =
            BatteryInfo(
                    FloatCodec.encode(it.left),
                    FloatCodec.encode(it.right),
                    FloatCodec.encode(it.case),
                    it.leftCharging,
                    it.rightCharging,
                    it.caseCharging,
                    it.unset,
                    it.updatedAt
            )

    private fun loadBatteryInfo(prefs: KeyValueStorage, key: String): BatteryInfo? {
        // A missing key gives null before any decoding is attempted.
        val string = prefs[key] ?: return null
        return try {
            json.decodeFromString(BatteryInfo.serializer(), string)
        } catch (e: SerializationException) {
            Logger.log("Failed to deserialize $string", e)
            null
        }
    }

    private fun storeBatteryInfo(prefs: KeyValueStorage, device: BtDevice, info: BatteryInfo) {
        // The three levels go through FloatCodec.encode only when at least one of them needs it
        // according to FloatCodec.needsEncoding; otherwise the reading is stored exactly as given.
        val normalizedInfo = if (FloatCodec.needsEncoding(info.case) ||
                FloatCodec.needsEncoding(info.left) ||
                FloatCodec.needsEncoding(info.right)) {
            encodeFields(info)
        } else {
            info
        }
        val string = try {
            json.encodeToString(BatteryInfo.serializer(), normalizedInfo)
        } catch (e: SerializationException) {
            Logger.log("Failed to serialize $info", e)
            // On failure nothing is written, and the string stored earlier for the device stays in
            // place.
            return
        }
        // One entry per device: a new reading overwrites the previous one under the same address,
        // which is the key loadBatteryInfo reads back.
        prefs.putAll(mapOf(device.address to string))
    }

    open fun update(info: DeviceBatteryInfo) {
        // The map entry is removed even when serialization failed, because the early return inside
        // storeBatteryInfo still hands Unit to also.
        when (val battery = info.battery) {
            is BatteryInfo -> storeBatteryInfo(prefs, info.device, battery).also { cache.remove(info.device) }
        }.exhaustive
    }

    open fun getBatteryInfo(device: BtDevice): BatteryState? {
        cache[device]?.let { return it }
        val model = deviceModelHolder.getModel(device)
        return when (model) {
            // UNSPECIFIED models give null without reading storage, even if a string is stored for
            // the address.
            DeviceModel.UNSPECIFIED -> null
            DeviceModel.AIRPODS_1_2, DeviceModel.AIRPODS_3, DeviceModel.AIRPODS_PRO -> {
                loadBatteryInfo(prefs, device.address)
            }
        }.also { info ->
            if (info != null) {
                cache[device] = info
            }
        }
    }
}
