package app.battery

/**
 * While any reason is set, the pinned device's battery is scanned for.
 */
enum class FastUpdateReason {
    ACTIVITY,
}
