package app.bluetooth2

import app.wear.intent.PhoneNavigationIntent
import kotlinx.serialization.Serializable

/**
 * PhoneNavigationIntent needs a serializer, since it is embedded whole.
 */
@Serializable
data class NavigationIntentRequest(
    val navigationIntent: PhoneNavigationIntent
) : Request
