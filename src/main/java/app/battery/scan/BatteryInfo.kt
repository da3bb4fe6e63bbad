package app.battery.scan

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Levels are fractions from 0 to 1; null when the advertisement did not carry that part.
 */
@Serializable
@SerialName("battery_info")
data class BatteryInfo(
    val left: Float?,
    val right: Float?,
    val case: Float? = null,
    val leftCharging: Boolean = false,
    val rightCharging: Boolean = false,
    val caseCharging: Boolean = false,
    override val unset: Long = 0L,
    override val updatedAt: Long = System.currentTimeMillis(),
) : BatteryState {
    /** True when the reading carries a level of either pod. */
    fun isAirPodsBatteryInfo(): Boolean = left != null || right != null
}
