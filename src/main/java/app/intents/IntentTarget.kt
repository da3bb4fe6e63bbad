package app.intents

/**
 * A screen of this app or of the system that an intent opens.
 */
enum class IntentTarget {
    APP_MAIN_SCREEN,
    BLUETOOTH_ENABLE,
    BLUETOOTH_SETTINGS
}
