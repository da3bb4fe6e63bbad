/*
 * Wraps a PinnedDeviceOnPhone value as a Response, tagged by its serial name when polymorphically
 * encoded.
 */
package app.bluetooth2

import app.wear.sync.PinnedDeviceOnPhone
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("PinnedDeviceStateResponse")
data class PinnedDeviceStateResponse(val state: PinnedDeviceOnPhone) : Response
