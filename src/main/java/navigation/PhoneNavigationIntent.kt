package navigation

import kotlinx.serialization.Serializable

/**
 * A screen to open on the phone, sent from the watch inside a navigation request.
 */
@Serializable
enum class PhoneNavigationIntent {
    MAIN_SCREEN,
    BLUETOOTH_ENABLE,
    BLUETOOTH_SETTINGS
}
