/*
 * Declares the sealed response type that the JSON serializer encodes under a fixed serial name.
 */
package app.bluetooth2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.valvivel.telriren.wear.requests.Response")
sealed interface Response
