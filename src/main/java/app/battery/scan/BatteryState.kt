package app.battery.scan

import kotlinx.serialization.Serializable

/**
 * A battery reading decoded from a scan. BatteryInfo is its only kind, so `when` over it is
 * exhaustive with that one branch.
 */
@Serializable
sealed interface BatteryState {
    /** The time value that marks a part with no reading. */
    val unset: Long

    /** Epoch milliseconds of the reading. */
    val updatedAt: Long
}
