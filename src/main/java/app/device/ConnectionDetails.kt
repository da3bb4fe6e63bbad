/*
 * Snapshot of a device's connection state that also keeps a log of when each state was reached.
 */
package app.device

import app.bluetooth.BtDevice
import kotlinx.serialization.Serializable

@Serializable
data class ConnectionDetails(
    val device: BtDevice,
    val state: ConnectionState,
    val eventTime: Long,
) {
    private val _timings: MutableMap<ConnectionState, Long> = mutableMapOf()

    // Read-only view of the wall-clock time at which each state was reached.
    val stateTiming: Map<ConnectionState, Long> = _timings

    /**
     * copy() starts with an empty timing map, so earlier entries are copied over first; the stamp
     * is the current clock, not the passed eventTime.
     */
    fun withState(
        state: ConnectionState,
        eventTime: Long,
    ): ConnectionDetails =
        copy(state = state, eventTime = eventTime)
            .also { details ->
                details._timings.putAll(_timings)
                details._timings[state] = System.currentTimeMillis()
            }

    companion object
}
