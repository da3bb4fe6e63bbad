/*
 * Serializable Request that wraps one PhoneNavigationIntent for kotlinx.serialization encoding.
 */
package app.bluetooth2

import navigation.PhoneNavigationIntent
import kotlinx.serialization.Serializable

@Serializable
data class NavigationIntentRequest(
    val navigationIntent: PhoneNavigationIntent
) : Request
