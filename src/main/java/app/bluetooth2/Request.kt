/*
 * Sealed base for request types, whose subtypes RequestSerializers registers for polymorphic
 * encoding.
 */
package app.bluetooth2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("example.telriren.wear.requests.Request")
sealed interface Request
