/*
 * Serializable Response that carries one ConnectionState value and nothing else.
 */
package app.bluetooth2

import app.device.ConnectionState
import kotlinx.serialization.Serializable

@Serializable
data class DeviceStateResponse(
    val state: ConnectionState
) : Response
