package app.chooser

/**
 * A warning shown on the pinned device's row.
 */
enum class WarningType {
    SCAN_PERMISSION_MISSING,
    CONNECT_NOT_SUPPORTED,
}
