package wear.tile

import app.device.ConnectionState

object TileStatus {
    /**
     * The tile's status line: the state while a connect or disconnect is under way; none once it
     * has settled, as the connected flag shows that.
     */
    fun statusText(state: ConnectionState): String? = when (state) {
        ConnectionState.CONNECTING, ConnectionState.DISCONNECTING -> state.name
        else -> null
    }
}
