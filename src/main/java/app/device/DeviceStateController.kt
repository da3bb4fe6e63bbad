/*
 * Tracks a connection state per Bluetooth device and publishes every change, both to the
 * connection details channel and as a map snapshot in a StateFlow that callers can observe per
 * device. Changes come from three places: the pinned device flow, which triggers a one-off state
 * query; listener events; and connect and disconnect requests. Each of these is launched onto one
 * shared scope, and the map and every ManagedDevice are read and written only from coroutines on
 * that scope. A connect or disconnect request sets a transitional state and starts a timeout job;
 * a confirming state cancels that job.
 */
package app.device

import app.bluetooth.BluetoothDeviceEvent
import app.bluetooth.BtDevice
import app.bluetooth.DeviceConnector
import app.bluetooth.StateListener
import app.telriren.core.LogSettings
import app.telriren.core.ThreadScopes
import app.environment.TimeoutMillis
import connection.ConnectionDetailsChannel
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Stores states for each device that has been referenced.
 */
class DeviceStateController(
    private val pinnedDeviceProvider: PinnedDeviceProvider,
    private val bluetoothController: DeviceConnector,
    private val connectionStateCollector: ConnectionDetailsChannel,
    private val threadUtil: ThreadScopes,
    private val timings: TimeoutMillis
) {

    /**
     * Holds one device's current ConnectionDetails, which starts as UNSET, plus the pending
     * timeout jobs for connect and disconnect.
     */
    inner class ManagedDevice(
        private val device: BtDevice,
        private val connectionStateCollector: ConnectionDetailsChannel
    ) {
        private var connectJob: Job? = null
        private var disconnectJob: Job? = null
        private var deviceState = ConnectionDetails(
            device, ConnectionState.UNSET, System.currentTimeMillis()
        )
        val state: ConnectionDetails
            get() = deviceState

        /**
         * Suspends until the getConnectionState callback reports a state, then resumes with that state.
         */
        private suspend fun awaitConnectionState(device: BtDevice): ConnectionState = suspendCancellableCoroutine { continuation ->
            bluetoothController.getConnectionState(device) {
                continuation.resume(it)
            }
        }

        /**
         * Already connected is a no-op. Otherwise the state moves to CONNECTING, and the timeout
         * job later calls markDisconnected, which leaves a CONNECTED state alone if a real
         * connection arrived in time.
         */
        fun connect() {
            if (deviceState.state == ConnectionState.CONNECTED) {
                return
            }
            setState(ConnectionState.CONNECTING, System.currentTimeMillis())
            // Falls back to disconnected if no connection is reported in time.
            connectJob = scope.launch {
                delay(timings.timeoutMillis)
                markDisconnected()
            }
        }

        /**
         * The CONNECTED guard stops a late timeout from overriding a connection that has already
         * been confirmed.
         */
        fun markDisconnected() {
            if (deviceState.state == ConnectionState.CONNECTED) {
                return
            }
            setState(ConnectionState.DISCONNECTED, System.currentTimeMillis())
        }

        /**
         * This mirrors connect: DISCONNECTING is set, and if no DISCONNECTED state arrives before
         * the timeout, markConnected restores CONNECTED.
         */
        fun disconnect() {
            if (deviceState.state == ConnectionState.DISCONNECTED) {
                return
            }
            setState(ConnectionState.DISCONNECTING, System.currentTimeMillis())
            // Falls back to connected if no disconnection is reported in time.
            disconnectJob = scope.launch {
                delay(timings.timeoutMillis)
                markConnected()
            }
        }

        /**
         * Only DISCONNECTING turns into CONNECTED. Any other state is passed back unchanged, which
         * setState ignores. For example, CONNECTING stays CONNECTING.
         */
        fun markConnected() {
            if (deviceState.state == ConnectionState.DISCONNECTED) {
                return
            }
            setState(
                if (this.deviceState.state == ConnectionState.DISCONNECTING)
                    ConnectionState.CONNECTED else this.deviceState.state,
                System.currentTimeMillis()
            )
        }

        /**
         * Repeating the current state does nothing, so nothing is published twice. A new state is
         * published to the channel first, then stored, logged, used to cancel the matching timeout
         * job, and finally copied into the snapshot flow.
         */
        fun setState(
            state: ConnectionState,
            timestamp: Long
        ) {
            if (this.deviceState.state == state) {
                return
            }
            val newState = this.deviceState.withState(state, timestamp)
            connectionStateCollector.publish(newState)
            this.deviceState = newState
            LogSettings.let { settings ->
                if (settings.isEnabled) {
                    settings.debugLogFor(
                        TAG, "Device state: $device - ${this.deviceState.state}"
                    )?.log(TAG, "Device state: $device - ${this.deviceState.state}")
                }
            }
            // A confirmed connection cancels the pending connect timeout, so it can no longer mark
            // the device disconnected.
            if (state == ConnectionState.CONNECTED) {
                connectJob?.cancel()
                connectJob = null
            }
            // A confirmed disconnection cancels the pending disconnect timeout, so it can no
            // longer mark the device connected.
            if (state == ConnectionState.DISCONNECTED) {
                disconnectJob?.cancel()
                disconnectJob = null
            }
            publishStates()
        }

        /**
         * The state from getConnectionState is applied only while the device is still UNSET, so it never
         * overrides a state set by an event or a connect call during the wait.
         */
        suspend fun refreshState() {
            val state = awaitConnectionState(device)
            if (this.deviceState.state != ConnectionState.UNSET) {
                return
            }
            setState(state, System.currentTimeMillis())
        }
    }

    /**
     * Entries are added on first reference and never removed.
     */
    private val deviceStates = mutableMapOf<BtDevice, ManagedDevice>()
    /**
     * Keys are nullable so that observeDeviceState can look up a null device directly.
     */
    private val deviceStateFlow = MutableStateFlow(mapOf<BtDevice?, ConnectionDetails>())
    // A single thread: every state change, the timeouts' included, runs on it in turn.
    private val scope = threadUtil.ioScope

    init {
        // Each non-null pinned device gets an entry and a single state query.
        scope.launch {
            pinnedDeviceProvider.deviceFlow.filterNotNull().collect {
                getOrCreateDeviceState(it).refreshState()
            }
        }
        bluetoothController.addListener(object : StateListener {
            override fun onEvent(event: BluetoothDeviceEvent) {
                // Listener callbacks are moved onto the shared scope before they touch any device
                // state.
                scope.launch {
                    updateDeviceState(event.device, event.state, event.eventTime)
                }
            }
        })
    }

    /**
     * The event's own timestamp is kept, rather than the time the event is handled.
     */
    private fun updateDeviceState(
        device: BtDevice,
        state: ConnectionState,
        timestamp: Long
    ) {
        scope.launch {
            getOrCreateDeviceState(device).setState(state, timestamp)
        }
    }

    private fun getOrCreateDeviceState(device: BtDevice): ManagedDevice {
        return deviceStates.getOrPut(
            device
        ) {
            ManagedDevice(device, connectionStateCollector)
        }
    }

    /**
     * A fresh map is built on every call, so the StateFlow gets a new value holding the latest
     * state of every tracked device.
     */
    private fun publishStates() {
        deviceStateFlow.value = mutableMapOf<BtDevice?, ConnectionDetails>().apply {
            deviceStates.forEach { device ->
                put(device.key, device.value.state)
            }
        }
    }

    fun describeDevices(): String {
        return deviceStates.values.map { it.state }.joinToString()
    }

    /**
     * Emits whenever either the device flow or the snapshot changes. A null device gives null. A
     * device that is not tracked gives UNSET stamped with the current time, and no entry is
     * created for it.
     */
    fun observeDeviceState(
        device: Flow<BtDevice?>
    ): Flow<ConnectionDetails?> =
        device.combine(deviceStateFlow) { device, states ->
            states[device] ?: device?.let {
                ConnectionDetails(it, ConnectionState.UNSET, System.currentTimeMillis())
            }
        }

    /**
     * The request runs on the shared scope, so it is ordered with events and other requests.
     */
    fun connectDevice(device: BtDevice) {
        scope.launch {
            getOrCreateDeviceState(device).connect()
        }
    }

    fun disconnectDevice(device: BtDevice) {
        scope.launch {
            getOrCreateDeviceState(device).disconnect()
        }
    }

    companion object {
        private const val TAG = "DeviceStateController"
    }
}
