package permissions

/**
 * The runtime permissions the app asks for; toManifestString maps each to its OS name.
 */
enum class Permission {
    FINE_LOCATION,
    BLUETOOTH_SCAN,
    BLUETOOTH_CONNECT,
    BACKGROUND_LOCATION,
    POST_NOTIFICATION,
}
