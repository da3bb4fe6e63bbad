/*
 * Request envelope carrying an id, a string payload, the previous response's nullable uptime and a
 * protocol version.
 */
package app.bluetooth2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("example.telriren.wear.requests.RawRequest")
internal data class RawRequest(
	val requestId: String,
	val payload: String,
	val previousResponseUptime: Long?,
	val protocolVersion: String,
)
