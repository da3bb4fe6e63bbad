/*
 * Three outcomes of a background battery request: idle, a reading, or unavailable.
 */
package com.valvivel.telriren.battery.background

import app.battery.DeviceBatteryInfo

sealed interface BatteryState {
    object BatteryStateIdle : BatteryState
    class BatteryStateAvailable(val battery: DeviceBatteryInfo) : BatteryState
    object BatteryStateUnavailable : BatteryState
}
