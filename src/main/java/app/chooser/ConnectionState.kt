package app.chooser

/**
 * What a device row's connect toggle shows: the device's state, or a pending request and its error.
 */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    CONNECT_ERROR,
    DISCONNECT_ERROR,
}

fun app.device.ConnectionState.toDisplayState(): ConnectionState =
    when (this) {
        app.device.ConnectionState.UNSET,
        app.device.ConnectionState.DISCONNECTED -> ConnectionState.DISCONNECTED
        app.device.ConnectionState.CONNECTING -> ConnectionState.CONNECTING
        app.device.ConnectionState.CONNECTED -> ConnectionState.CONNECTED
        app.device.ConnectionState.DISCONNECTING -> ConnectionState.DISCONNECTING
    }
