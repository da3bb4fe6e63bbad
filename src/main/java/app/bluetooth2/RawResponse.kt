/*
 * Response envelope carrying the originating request id, a string payload, a nullable remote
 * uptime and a protocol version.
 */
package app.bluetooth2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("example.telriren.wear.requests.RawResponse")
internal data class RawResponse(
	val originRequestId: String,
	val payload: String,
	val remoteUptime: Long?,
	val protocolVersion: String,
)
