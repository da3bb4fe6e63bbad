/*
 * Tracks a display state for each Bluetooth device, merging the status from the pinned device flow
 * with the user's pending connect or disconnect request. connectDevice marks the request as
 * pending. On phones without connect permission it asks for Bluetooth permissions; otherwise it
 * posts the intent through a debouncer. Each DeviceConnection recomputes its state whenever its
 * status or pending request changes and republishes the whole device map.
 */
package app.chooser

import app.analytics.ConnectionSource
import app.analytics.UserEventLogger
import app.bluetooth.BtDevice
import app.bluetooth.DeviceConnectionManager as UserConnectIntention
import app.telriren.core.Debouncer
import app.telriren.core.ThreadScopes
import app.device.ConnectionDetails
import app.device.ConnectionState as ConnectionState_
import app.device.DeviceStateController
import app.device.PinnedDeviceProvider
import app.environment.FormFactor
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import permissions.Permission
import permissions.PermissionController
import permissions.PermissionResult

class ConnectionController(
  private val userConnectIntention: UserConnectIntention,
  private val deviceStateController: DeviceStateController,
  private val pinnedDeviceProvider: PinnedDeviceProvider,
  private val permissionController: PermissionController,
  private val logger: UserEventLogger,
  private val threadUtil: ThreadScopes,
  private val formFactor: FormFactor
) {
  private val debouncer = Debouncer(threadUtil.mainScope)
  /**
   * Keeps insertion order, so the published map lists devices in the order they were first seen;
   * entries are only added, never removed.
   */
  private val deviceStates: MutableMap<BtDevice, DeviceConnection> = LinkedHashMap()
  /**
   * Starts empty; each change to any device's display state replaces it with a fresh snapshot of
   * all devices.
   */
  private val _connectionStates = MutableStateFlow<Map<BtDevice, ConnectionState>>(emptyMap())

  /** Observable map of device to the current connection state. */
  val connectionStates: Flow<Map<BtDevice, ConnectionState>> =
    _connectionStates

  init {
    // Collected on the main thread, where the user's requests and the error timers also change
    // the unsynchronized map and entries.
    threadUtil.mainScope.launch {
      deviceStateController.observeDeviceState(pinnedDeviceProvider.deviceFlow).filterNotNull()
        .collect(ConnectEventHandler())
    }
  }

  /** Manages and aggregates connection state; reversible and time-limited pending -> error. */
  inner class DeviceConnection {
    /**
     * Last status from the device flow; UNSET until the first event for this device arrives.
     */
    private var status: ConnectionState_ = ConnectionState_.UNSET
    /**
     * True for a connect request, false for a disconnect request, null when nothing is pending.
     */
    private var pendingConnected: Boolean? = null
    /**
     * Set on every updatePending call and opens the one-second in-progress window.
     */
    private var lastChangeTime: Long = 0
    /**
     * Timer that drops the pending request two seconds after an error is shown.
     */
    private var job: Job? = null
    var displayState: ConnectionState =
      ConnectionState.DISCONNECTED
      private set

    fun refreshState() {
      var newState = status.toDisplayState()
      // apply pending state if set
      pendingConnected?.let { connected ->
        if (isErrorTransition(connected, status)) {
          newState = if (connected) ConnectionState.CONNECT_ERROR else ConnectionState.DISCONNECT_ERROR
        } else if (isInProgressTransition(connected, status)) {
          newState = if (connected) ConnectionState.CONNECTING else ConnectionState.DISCONNECTING
        }
      }
      // Only a real change publishes or starts an error timer, so refreshes with the same result
      // do nothing.
      if (displayState != newState) {
        if (newState == ConnectionState.CONNECT_ERROR || newState == ConnectionState.DISCONNECT_ERROR) {
          // After two seconds the request is cleared, and the state falls back to the plain
          // status.
          job = threadUtil.mainScope.launch {
            delay(2000L)
            updatePending(null)
          }
        }
        displayState = newState
        _connectionStates.value =
          deviceStates.mapValues { it.value.displayState }
      }
    }

    fun updatePending(connected: Boolean?) {
      // The timer is cancelled only when the request changes, so repeating the same request keeps
      // a running timer, which later clears that request.
      if (pendingConnected != connected) {
        job?.cancel()
        job = null
      }
      pendingConnected = connected
      lastChangeTime = System.currentTimeMillis()
      refreshState()
    }

    fun setStatus(connectionState: ConnectionState_) {
      status = connectionState
      refreshState()
    }

    private fun isRecentChange(): Boolean {
      return (System.currentTimeMillis() - lastChangeTime) < 1000L
    }

    /**
     * In progress only within one second of the request, and only while the status is not already
     * the requested end state.
     */
    private fun isInProgressTransition(
      isConnecting: Boolean,
      status: ConnectionState_
    ) =
      isRecentChange() &&
          !((isConnecting && status == ConnectionState_.CONNECTED) ||
              (!isConnecting && status == ConnectionState_.DISCONNECTED))

    /**
     * An error needs the second to have passed and the status to be the exact opposite of the
     * request; any other status shows as it is.
     */
    private fun isErrorTransition(
      isConnecting: Boolean,
      state: ConnectionState_
    ) =
      !isRecentChange() &&
          ((isConnecting && state == ConnectionState_.DISCONNECTED) ||
              (!isConnecting && state == ConnectionState_.CONNECTED))
  }

  fun connectDevice(device: BtDevice, connect: Boolean) {
    if (connect) {
      logger.logConnectRequest(ConnectionSource.CHOOSER)
    } else {
      logger.logDisconnectRequest(ConnectionSource.CHOOSER)
    }
    // The pending state shows at once, before any permission check or debounce.
    deviceStateFor(device).updatePending(connect)

    val onResult = object : (List<PermissionResult>) -> Unit {
      override fun invoke(results: List<PermissionResult>) {
        // Only the first result is read; an empty list counts as denied.
        val granted = results.firstOrNull()?.granted ?: false
        logger.logConnectionPermission(granted, "connect toggle")
        if (granted) {
          // On grant the whole call runs again: it logs another request and resets the pending
          // timestamp before the intent is sent.
          connectDevice(device, connect)
        } else {
          // A denial clears the pending request.
          deviceStateFor(device).updatePending(null)
        }
      }
    }

    // Only phones check the permission; every other form factor goes straight to the debouncer.
    when(formFactor) {
      FormFactor.PHONE -> {
        if (!permissionController.isPermissionGranted(Permission.BLUETOOTH_CONNECT)) {
          permissionController.requestPermissions(
            Permission.BLUETOOTH_CONNECT, Permission.BLUETOOTH_SCAN,
            callback = onResult
          )
          return
        }
      }
      else -> { }
    }

    debouncer.post { applyConnectIntent(connect, device) }
  }

  private fun applyConnectIntent(connect: Boolean, device: BtDevice) {
    if (connect) {
      userConnectIntention.connect(device)
    } else {
      userConnectIntention.disconnect(device)
    }
  }

  /**
   * Creates a DeviceConnection the first time a device appears, whether from a user request or a
   * device event.
   */
  private fun deviceStateFor(device: BtDevice) =
    deviceStates.getOrPut(device, { DeviceConnection() })

  private inner class ConnectEventHandler : FlowCollector<ConnectionDetails> {

    // Each event updates only its own device's status and lets that device recompute and publish.
    override suspend fun emit(value: ConnectionDetails) {
      val state = value.state
      val device = value.device
      deviceStateFor(device).setStatus(state)
    }
  }
}
