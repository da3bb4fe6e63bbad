/*
 * Holds a device's merged battery state with one time per part; a part counts as updated when its
 * time differs from the battery's unset value.
 */
package app.battery

import app.battery.scan.BatteryState
import app.bluetooth.BtDevice

data class FusedBatteryInfo(
        val device: BtDevice,
        val battery: BatteryState,
        val leftUpdateTime: Long,
        val rightUpdateTime: Long,
        val caseUpdateTime: Long
) {
    val isLeftUpdated = hasValue(leftUpdateTime)
    val isRightUpdated = hasValue(rightUpdateTime)
    val isCaseUpdated = hasValue(caseUpdateTime)

    private fun hasValue(v: Long) = v != battery.unset
}
