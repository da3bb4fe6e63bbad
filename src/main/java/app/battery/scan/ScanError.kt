package app.battery.scan

import kotlinx.serialization.Serializable

/**
 * Why a scan gave no battery; code is logged and shown as "(code: N)".
 */
@Serializable
enum class ScanError(val code: Int) {
    NO_RESULTS(1),
    BLUETOOTH_NOT_SUPPORTED(2),
    BLUETOOTH_LE_NOT_SUPPORTED(3),
    BLUETOOTH_OFF(4),
    BLUETOOTH_LE_NOT_AVAILABLE(5),
    DECODER_NOT_AVAILABLE(6),
    NO_SCAN_PERMISSION(7),
    DEVICE_MODEL_NOT_SUPPORTED(8),
}
