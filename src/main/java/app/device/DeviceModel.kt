/*
 * Lists the device models with the label stored for each, and tells which ones count as AirPods.
 */
package app.device

import kotlinx.serialization.Serializable

@Serializable
enum class DeviceModel(val label: String) {
    UNSPECIFIED("unspecified"),
    AIRPODS_1_2("airpods_1_2"),
    AIRPODS_PRO("airpods_pro"),
    AIRPODS_3("airpods_3"),
    ;

    companion object

    val isAirPods: Boolean
        get() =
            when (this) {
                // The when has no else branch, so a new constant fails to compile until it is
                // placed here.
                AIRPODS_1_2,
                AIRPODS_PRO,
                AIRPODS_3,
                -> true
                UNSPECIFIED -> false
            }

    /** Battery tracking (BLE scans) works for the AirPods models. */
    fun supportsTracking(): Boolean = isAirPods
}
