/*
 * Serializable Response that carries a single BatteryUpdate as its battery request result.
 */
package app.bluetooth2

import app.battery.scan.BatteryUpdate
import kotlinx.serialization.Serializable

@Serializable
data class DeviceBatteryResponse(
    val batteryRequestResult: BatteryUpdate,
) : Response
