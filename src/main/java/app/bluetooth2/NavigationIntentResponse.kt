/*
 * Serializable Response that holds only a Boolean success flag, with no further detail.
 */
package app.bluetooth2

import kotlinx.serialization.Serializable

@Serializable
data class NavigationIntentResponse(
    val success: Boolean
) : Response
