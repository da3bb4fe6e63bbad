/*
 * Serializable request carrying a battery scan Payload plus a previous BatteryUpdate that may be
 * null.
 */
package app.bluetooth2

import app.battery.scan.BatteryUpdate
import app.battery.scan.Payload
import kotlinx.serialization.Serializable

@Serializable
data class DeviceBatteryRequest(
  val payload: Payload,
  // Serialized polymorphically
  val lastSeenBattery: BatteryUpdate?,
) : Request
