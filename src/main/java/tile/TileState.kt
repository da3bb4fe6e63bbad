package tile

/**
 * What the tile shows: off, busy (connecting, disconnecting, Bluetooth turning on or off) or on.
 */
enum class TileState {
    INACTIVE,
    IN_PROGRESS,
    ACTIVE,
}
