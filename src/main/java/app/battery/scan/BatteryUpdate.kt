/*
 * Two serializable update kinds, a decoded battery state or a scan error, each stamped with the
 * wall-clock time at which it was constructed.
 */
package app.battery.scan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface BatteryUpdate {
    @Serializable
    @SerialName("br_type_success")
    data class Success(
        val battery: BatteryState
    ) : BatteryUpdate {
        /**
         * Set from System.currentTimeMillis() when the object is built, not passed in by the
         * caller.
         */
        val eventTime: Long = System.currentTimeMillis()
    }

    @Serializable
    @SerialName("br_type_error")
    class ScanError(
        val scanError: app.battery.scan.ScanError
    ) : BatteryUpdate {
        val eventTime: Long = System.currentTimeMillis()
    }
}
