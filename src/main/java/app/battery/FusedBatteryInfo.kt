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
    /**
     * A part counts as updated only when its time differs from the battery's unset value.
     */
    val leftUpdated = hasValue(leftUpdateTime)
    val rightUpdated = hasValue(rightUpdateTime)
    val caseUpdated = hasValue(caseUpdateTime)

    private fun hasValue(v: Long) = v != battery.unset
}
