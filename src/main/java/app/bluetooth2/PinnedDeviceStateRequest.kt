/*
 * Serializable Request whose PinnedDeviceOnPhone field may be null, so an absent last-seen state
 * can be encoded.
 */
package app.bluetooth2

import app.wear.sync.PinnedDeviceOnPhone
import kotlinx.serialization.Serializable

@Serializable
data class PinnedDeviceStateRequest(
    val lastSeenState: PinnedDeviceOnPhone?
) : Request
