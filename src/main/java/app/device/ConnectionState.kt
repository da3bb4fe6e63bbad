package app.device

import kotlinx.serialization.Serializable

/**
 * Connection state of one device, as reported by the connector and kept by the device-state
 * controller.
 */
@Serializable
enum class ConnectionState {
    UNSET,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
}
