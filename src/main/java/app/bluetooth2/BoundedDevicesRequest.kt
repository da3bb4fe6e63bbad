package app.bluetooth2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Asks for the bonded devices; it carries nothing.
 */
@Serializable
@SerialName("BoundedDevicesRequest")
object BoundedDevicesRequest : Request
