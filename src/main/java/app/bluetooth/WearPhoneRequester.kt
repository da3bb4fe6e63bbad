/*
 * Implements the device connector on the watch side by forwarding each operation to the phone
 * through the wear request controller, then turning the phone's typed reply into a callback or a
 * return value. Callback methods launch a coroutine in the default scope and return at once.
 * Suspend methods wait for the reply in the caller's coroutine. Each reply arrives as a Result:
 * failures are logged, callbacks are then skipped, and suspend methods fall back to false or an
 * empty set. The two listener methods start recurrent requests whose handler builds each follow-up
 * request.
 */
package app.bluetooth

import app.bluetooth2.BluetoothDeviceEventRequest
import app.bluetooth2.BluetoothDeviceEventResponse
import app.bluetooth2.BluetoothStateRequest
import app.bluetooth2.BluetoothStateResponse
import app.bluetooth2.BluetoothStatusRequest
import app.bluetooth2.BluetoothStatusResponse
import app.bluetooth2.BoundedDevicesRequest
import app.bluetooth2.BoundedDevicesResponse
import app.bluetooth2.ConnectionCheckRequest
import app.bluetooth2.ConnectionCheckResponse
import app.bluetooth2.ConnectionRequest
import app.bluetooth2.ConnectionResponse
import app.bluetooth2.DeviceStateRequest
import app.bluetooth2.DeviceStateResponse
import app.bluetooth2.WearRequestController
import app.device.ConnectionState
import app.telriren.core.Logger
import app.telriren.core.ThreadScopes
import kotlinx.coroutines.launch

class WearPhoneRequester(
    private val wearRequestController: WearRequestController,
    private val threadUtil: ThreadScopes
) : DeviceConnector {
    /**
     * The callback fires only when the phone answers successfully. On failure the error is just
     * logged and the caller never hears back, so callers must not block waiting for it.
     */
    override fun getConnectionState(device: BtDevice, callback: (ConnectionState) -> Unit) {
        threadUtil.defaultScope.launch {
            val response = wearRequestController.sendRequestToPhone<DeviceStateResponse>(
                DeviceStateRequest(device)
            )
            response.onFailure { Logger.logError(it) }.onSuccess {
                callback(it.state)
            }
        }
    }

    override fun addListener(observer: StateListener) {
        threadUtil.defaultScope.launch {
            // listening remote state; each answer's state is sent with the next request
            wearRequestController.sendRecurrentRequestToPhone<BluetoothDeviceEventResponse>(
                BluetoothDeviceEventRequest(null)
            ) { stateResponse ->
                observer.onEvent(stateResponse.event)
                // The value returned from this handler is the next request the controller sends.
                // The first request carried null because no event had been received yet.
                BluetoothDeviceEventRequest(stateResponse.event)
            }
        }
    }

    /**
     * Connect and disconnect send the same request type and differ only in doConnect. The callback
     * receives the phone's success flag.
     */
    override fun connect(device: BtDevice, callback: (Boolean) -> Unit) {
        threadUtil.defaultScope.launch {
            val response = wearRequestController.sendRequestToPhone<ConnectionResponse>(
                ConnectionRequest(device, doConnect = true)
            )
            response.onFailure { Logger.logError(it) }.onSuccess {
                callback(it.success)
            }
        }
    }

    /**
     * This sends doConnect = false. As with connect, a failed request logs the error and never
     * invokes the callback.
     */
    override fun disconnect(device: BtDevice, callback: (Boolean) -> Unit) {
        threadUtil.defaultScope.launch {
            val response = wearRequestController.sendRequestToPhone<ConnectionResponse>(
                ConnectionRequest(device, doConnect = false)
            )
            response.onFailure { Logger.logError(it) }.onSuccess {
                callback(it.success)
            }
        }
    }

    override fun checkConnected(device: BtDevice, callback: (Boolean) -> Unit) {
        threadUtil.defaultScope.launch {
            val response = wearRequestController.sendRequestToPhone<ConnectionCheckResponse>(
                ConnectionCheckRequest(device)
            )
            response.onFailure { Logger.logError(it) }.onSuccess {
                callback(it.connected)
            }
        }
    }
    override suspend fun isBluetoothEnabled(): Boolean {
        val response = wearRequestController.sendRequestToPhone<BluetoothStatusResponse>(
            BluetoothStatusRequest
        )
        // A failed request and a phone that reports Bluetooth as disabled both yield false, so
        // callers cannot tell the two cases apart.
        return response.onFailure { Logger.logError(it) }.getOrNull()?.enabled ?: false
    }
    override fun addPowerStateListener(observer: (PowerState) -> Unit) {
        // listening remote state; each answer's state is sent with the next request
        threadUtil.defaultScope.launch {
            wearRequestController.sendRecurrentRequestToPhone<BluetoothStateResponse>(
                BluetoothStateRequest(null)
            ) { stateResponse ->
                observer(stateResponse.state)
                // This echoes the power state just delivered to the observer back to the phone in
                // the next recurrent request.
                BluetoothStateRequest(stateResponse.state)
            }
        }
    }

    override suspend fun readBondedDevices(): Set<BtDevice> {
        val response = wearRequestController.sendRequestToPhone<BoundedDevicesResponse>(
            BoundedDevicesRequest
        )
        // toSet collapses any duplicate devices in the phone's list. A failed request returns an
        // empty set, which looks the same as having no bonded devices.
        return response.onFailure { Logger.logError(it) }.getOrNull()?.devices?.toSet() ?: setOf()
    }
}
