package app.tile.icon

/**
 * What the tile icon shows: the app icon (INITIAL, DEFAULT), the progress arc or the battery bars.
 */
enum class IconPhase {
    INITIAL,
    DEFAULT,
    IN_PROGRESS,
    BATTERY_STATUS,
}
