/*
 * Simulates a Bluetooth DeviceConnector in memory. Connect and disconnect mark a device as in
 * progress, wait the configured retry delay on a coroutine, then settle on the outcome from
 * Results.getSuccessResult and report it to the callback. Every state change goes through
 * setDeviceState, which records it and either notifies the StateListener observers or, while
 * BLUETOOTH_CONNECT is not granted, queues the notification. Queued notifications are replayed
 * when a result event arrives from the BluetoothDomain given to bindDomain. bindDomain must run
 * before any connect or disconnect job starts, because the job reads timeoutConfig with a non-null
 * assertion.
 */
package app.bluetooth

import app.telriren.core.ThreadScopes
import app.telriren.core.TimeoutConfig
import app.telriren.core.exhaustive
import app.device.ConnectionState
import app.domain.BluetoothDomain
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import permissions.Permission
import permissions.PermissionController
import java.util.LinkedList
import java.util.Queue

class MockBluetoothController(
        private val threadUtil: ThreadScopes,
        private val permissionController: PermissionController
) : DeviceConnector {
    /**
     * These listeners receive a BluetoothDeviceEvent from setDeviceState for each state change
     * made while the permission is granted.
     */
    private val observers = HashSet<StateListener>()
    private val stateListeners = LinkedHashSet<(PowerState) -> Unit>()
    /**
     * Only the device registered as connected on start begins CONNECTED. getConnectionState reports any unknown
     * device as DISCONNECTED.
     */
    private val deviceStates =
            hashMapOf(
                    DeviceRegistry.INSTANCE.connectedOnStart to ConnectionState.CONNECTED
            )
    private val bondedDevices = DeviceRegistry.INSTANCE.devices.toSet()
    // State notifications held back while the connect permission is missing
    private val pendingActions: Queue<() -> Unit> = LinkedList()
    private var adapterState = PowerState.ON
    /**
     * When this is false, connect and disconnect return without changing state or calling back.
     */
    private var enabled = true
    /**
     * Connect and disconnect share this one job, so any new request cancels a pending one that is
     * still in its delay, and that request never calls back. For example, if connect(A) is
     * followed by connect(B) before the delay ends, A stays CONNECTING.
     */
    private var connectJob: Job? = null

    private var timeoutConfig: TimeoutConfig? = null

    override fun getConnectionState(
            device: BtDevice,
            callback: (ConnectionState) -> Unit
    ) {
        // Without the connect permission, getConnectionState reports UNSET whatever state is stored.
        if (!isPermissionMissing()) {
            val state = deviceStates[device] ?: deviceStates[device] ?: ConnectionState.DISCONNECTED
            callback.invoke(state)
        } else {
            callback.invoke(ConnectionState.UNSET)
        }
    }

    override fun addListener(observer: StateListener) {
        observers.add(observer)
    }

    override fun connect(
            device: BtDevice,
            callback: (Boolean) -> Unit
    ) {
        // Without the permission, or with enabled false, the request is dropped: no state change
        // and no callback.
        if (!isPermissionMissing() && enabled) {
            setDeviceState(device, ConnectionState.CONNECTING)
            connectJob?.cancel()
            connectJob = null
            connectJob = threadUtil.defaultScope.launch {
                val timeoutMs = timeoutConfig!!.retryMs
                delay(timeoutMs)
                // On success the device becomes CONNECTED and the callback gets true; on error it
                // returns to DISCONNECTED and the callback gets false.
                when (Results.getSuccessResult()) {
                    ResultCode.SUCCESS -> {
                        setDeviceState(device, ConnectionState.CONNECTED)
                        callback.invoke(true)
                    }

                    ResultCode.ERROR -> {
                        setDeviceState(device, ConnectionState.DISCONNECTED)
                        callback.invoke(false)
                    }
                }.exhaustive
            }
        }
    }

    override fun disconnect(
            device: BtDevice,
            callback: (Boolean) -> Unit
    ) {
        if (!isPermissionMissing() && enabled) {
            setDeviceState(device, ConnectionState.DISCONNECTING)
            connectJob?.cancel()
            connectJob = null
            connectJob = threadUtil.defaultScope.launch {
                val timeoutMs = timeoutConfig!!.retryMs
                delay(timeoutMs)
                when (Results.getSuccessResult()) {
                    ResultCode.SUCCESS -> {
                        setDeviceState(device, ConnectionState.DISCONNECTED)
                        callback.invoke(true)
                    }

                    ResultCode.ERROR -> {
                        // A failed disconnect sets CONNECTED, whatever state the device held
                        // before the request.
                        setDeviceState(device, ConnectionState.CONNECTED)
                        callback.invoke(false)
                    }
                }.exhaustive
            }
        }
    }

    override fun checkConnected(device: BtDevice, callback: (Boolean) -> Unit) {
        if (!isPermissionMissing()) {
            // Only a stored CONNECTED counts. CONNECTING, an unknown device or a missing
            // permission all give false.
            callback.invoke(ConnectionState.CONNECTED == deviceStates[device])
        } else callback.invoke(false)
    }

    /**
     * The result depends only on adapterState, which starts ON; the enabled flag is not consulted.
     */
    override suspend fun isBluetoothEnabled() = adapterState === PowerState.ON

    override fun addPowerStateListener(observer: (PowerState) -> Unit) {
        stateListeners.add(observer)
    }

    /**
     * The bonded set is the registry's device list, captured once at construction.
     */
    override suspend fun readBondedDevices(): Set<BtDevice> = if (isPermissionMissing()) {
        emptySet()
    } else {
        bondedDevices
    }

    /**
     * The list carried by each result event is ignored; the event only triggers a replay of queued
     * notifications.
     */
    fun bindDomain(domain: BluetoothDomain) {
        this.timeoutConfig = domain.timeoutConfig()
        domain.events().addResultObserver { t: List<*> ->
            runPendingActions(t)
        }
    }

    fun setDeviceState(
            device: BtDevice,
            state: ConnectionState,
            time: Long = System.currentTimeMillis()
    ) {
        // The state is stored even when the notification is deferred, so later lookups see it once
        // the permission is granted.
        deviceStates[device] = state
        if (isPermissionMissing()) {
            // The timestamp is captured now and kept in the queued action, so the replayed event
            // carries the original time rather than the replay time.
            pendingActions.offer {
                applyStateDeferred(device, state, time)
            }
        } else {
            for (listener in observers) {
                listener.onEvent(
                        BluetoothDeviceEvent(
                                device,
                                state,
                                time
                        )
                )
            }
        }
    }

    private fun applyStateDeferred(
        device: BtDevice,
        state: ConnectionState,
        time: Long
    ) {
        // Actions replay in queue order, so for each device the last queued state is the one left
        // stored and the last one observers hear.
        setDeviceState(device, state, time)
    }

    private fun runPendingActions(list: List<*>) {
        // While the permission is still missing, the queue is kept for the next event.
        if (isPermissionMissing()) return
        for (action in pendingActions) action.invoke()
        pendingActions.clear()
    }

    /**
     * The permission is checked again on every call, so a grant takes effect on the next call
     * without any notification.
     */
    private fun isPermissionMissing() = !permissionController.isPermissionGranted(Permission.BLUETOOTH_CONNECT)
}
