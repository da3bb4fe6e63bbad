package app.bluetooth2

import app.battery.scan.BatteryUpdate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class DeviceBatteryResponse(
    @Contextual
    val batteryRequestResult: BatteryUpdate,
) : Response
