package app.battery

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import app.battery.scan.BatteryInfo
import app.battery.scan.BatteryState

/**
 * Reads a battery from a BLE advertisement. checkResult gives null for a result decode can read,
 * and the reason otherwise.
 */
interface BatteryDecoder {
    fun checkResult(r: ScanResult): Any?
    fun decode(r: ScanResult): BatteryState?
    fun scanFilters(): List<ScanFilter>
}

/**
 * The proximity-pairing message in Apple's manufacturer-specific data (company id 0x004C):
 * [0] type 0x07, [1] length 0x19, [2] prefix, [3..4] device model, [5] status, [6] pod levels
 * (one per nibble), [7] charging flags (high nibble) and case level (low nibble), then lid, colour
 * and the encrypted part. A level nibble is 0..10 in tens of percent; 15 means unknown. Status
 * bit 0x20 tells which pod is in the high nibble (and which charging flag is whose).
 */
class ProximityPairingDecoder : BatteryDecoder {

    override fun checkResult(r: ScanResult): Any? {
        val data = r.scanRecord?.getManufacturerSpecificData(APPLE_COMPANY_ID)
            ?: return "no Apple manufacturer data"
        if (data.size < MESSAGE_SIZE) return "message too short: ${data.size}"
        if (data[0] != PROXIMITY_PAIRING) return "not a proximity pairing message: ${data[0]}"
        if (data[1].toInt() != MESSAGE_SIZE - 2) return "unexpected length: ${data[1]}"
        return null
    }

    override fun decode(r: ScanResult): BatteryState? {
        if (checkResult(r) != null) return null
        val data = r.scanRecord!!.getManufacturerSpecificData(APPLE_COMPANY_ID)!!
        val highIsLeft = data[5].toInt() and 0x20 == 0
        val pods = data[6].toInt()
        val flags = data[7].toInt() shr 4
        val high = level(pods shr 4)
        val low = level(pods)
        return BatteryInfo(
            left = if (highIsLeft) high else low,
            right = if (highIsLeft) low else high,
            case = level(data[7].toInt()),
            leftCharging = flags and (if (highIsLeft) 0x2 else 0x1) != 0,
            rightCharging = flags and (if (highIsLeft) 0x1 else 0x2) != 0,
            caseCharging = flags and 0x4 != 0,
        )
    }

    override fun scanFilters(): List<ScanFilter> = listOf(
        ScanFilter.Builder()
            .setManufacturerData(
                APPLE_COMPANY_ID,
                byteArrayOf(PROXIMITY_PAIRING, (MESSAGE_SIZE - 2).toByte()),
                byteArrayOf(0xFF.toByte(), 0xFF.toByte())
            ).build()
    )

    private fun level(nibble: Int): Float? = (nibble and 0xF).takeIf { it <= 10 }?.let { it / 10f }

    private companion object {
        const val APPLE_COMPANY_ID = 0x004C
        const val PROXIMITY_PAIRING: Byte = 0x07
        const val MESSAGE_SIZE = 27
    }
}
