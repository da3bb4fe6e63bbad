/*
 * Holds one client's scan request and builds the Payload handed to the scan handler; data-class
 * equality over all five fields lets ScanController spot a repeated request.
 */
package app.scan

import app.battery.scan.Payload
import app.bluetooth.BtDevice
import app.device.DeviceModel

data class ClientRequest(
    val device: BtDevice,
    val model: DeviceModel,
    val requestId: String,
    val powerMode: Payload.PowerMode,
    val details: String? = null,
)
{
    fun toScanConfig(): Payload
    {
        return Payload(device, model, powerMode)
    }

    val description: String get()
    {
        return "mode: $powerMode $details"
    }
}
