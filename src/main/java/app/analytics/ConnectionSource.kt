package app.analytics

/**
 * Where a connect or disconnect request came from, with the event each one is logged as.
 */
enum class ConnectionSource(val connectEvent: String, val disconnectEvent: String) {
    CHOOSER("chooser_connect_request", "chooser_disconnect_request"),
    TILE("tile_connect_request", "tile_disconnect_request")
}
