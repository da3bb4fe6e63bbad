/*
 * Tracks Bluetooth connection state per BtDevice and carries out connect, disconnect and status
 * queries against the platform adapter. Each query or action launches a coroutine on the shared
 * scope. It resolves the BtDevice to a bonded BluetoothDevice by address and answers through a
 * ResultCallback, using the cached deviceStates entry where the method consults one. Intents
 * passed to handleIntent update that cache through updateState, which notifies StateListener
 * observers only when a state actually changes. A separately registered receiver turns adapter
 * power broadcasts into PowerState values for power listeners.
 */
package app.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.annotation.RequiresPermission
import androidx.core.content.ContextCompat
import app.analytics.BluetoothEventTracker
import app.telriren.core.Logger
import app.telriren.core.ThreadScopes
import app.telriren.core.checkReceiver
import app.callbacks.ResultCallback
import app.device.ConnectionState
import app.reflection.ReflectionHelper
import kotlinx.coroutines.launch
import permissions.Permission
import permissions.PermissionController

/**
 * Lint's permission check is silenced for the whole class; findBondedDevice and readBondedDevices
 * check BLUETOOTH_CONNECT at runtime and return empty results when it is missing.
 */
@SuppressLint("MissingPermission")
internal class BluetoothConnectionManager(
    private val appContext: Context,
    private val threadUtil: ThreadScopes,
    private val bluetoothAdapter: BluetoothAdapter,
    private val connectionReporter: BluetoothEventTracker,
    private val permissionController: PermissionController,
) : DeviceConnector {

    companion object

    /**
     * Does the actual connect and disconnect work; this class only resolves devices and records
     * CONNECTING before handing over.
     */
    private val connectionHandler = BluetoothConnectionHandler(
        threadUtil = threadUtil,
        bluetoothAdapter = bluetoothAdapter,
        context = appContext,
        connectionReporter = connectionReporter,
    )

    private val coroutineScope = threadUtil.mainScope

    init {
        // Registered once at construction and separate from adapterStateReceiver: this receiver
        // only converts the raw adapter state into PowerState for power listeners.
        appContext.registerReceiver(object : BroadcastReceiver() {
            @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) {
                    return
                }
                // EXTRA_STATE is read with ERROR as the default, so an intent without the extra
                // falls into the else branch, is logged and notifies nobody.
                val state = when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    BluetoothAdapter.STATE_OFF -> PowerState.OFF
                    BluetoothAdapter.STATE_ON -> PowerState.ON
                    BluetoothAdapter.STATE_TURNING_OFF -> PowerState.TURNING_OFF
                    BluetoothAdapter.STATE_TURNING_ON -> PowerState.TURNING_ON
                    else -> {
                        Logger.log("Unknown BluetoothAdapter state: ${intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)}")
                        return
                    }
                }

                // Listeners run synchronously inside onReceive, in HashSet order, which is
                // unspecified.
                adapterStateListeners.forEach {
                    it(state)
                }
            }
        }, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    @RequiresPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
    private suspend fun findBondedDevice(device: BtDevice): BluetoothDevice? {
        // Returns null instead of querying the adapter when BLUETOOTH_CONNECT is not granted, so
        // every caller takes its not-found path.
        val hasPermission = ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT)
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            return null
        }

        val bondedDevices = bluetoothAdapter.bondedDevices ?: return null
        // Matches on address only; the BtDevice name and type play no part, so a device renamed
        // since it was stored still resolves.
        return bondedDevices.firstOrNull {
            device.address == it.address
        }
    }

    /**
     * Runs the reflective connection check through the thread utility.
     */
    private fun checkConnection(
        device: BluetoothDevice,
        callback: ResultCallback<Boolean>
    ) {
        threadUtil.runInScope {
            reportIsConnected(device, callback)
        }
    }

    // isConnected is invoked on the device by reflection
    private fun reportIsConnected(
        device: BluetoothDevice,
        callback: ResultCallback<Boolean>
    ) {
        // The result goes straight to the callback and is not stored in deviceStates, so later
        // queries repeat the reflective call until a broadcast fills the cache.
        val isConnected = ReflectionHelper.method(device, "isConnected").invoke() as Boolean
        callback.invoke(isConnected)
    }

    /**
     * Last state seen per device, filled by updateState from connect and from broadcasts; the
     * query methods treat a missing key as UNSET.
     */
    private val deviceStates = HashMap<BtDevice, ConnectionState>()

    private fun updateState(
        device: BtDevice,
        state: ConnectionState,
    ) {
        // The new state is stored before the comparison, and observers hear only real transitions:
        // the first CONNECTED for a device (previous value null) fires one event, and a repeated
        // CONNECTED fires none.
        val knownState = deviceStates[device]
        deviceStates[device] = state

        if (knownState == state) {
            return
        }

        for (observer in observers) {
            observer.onEvent(BluetoothDeviceEvent(device, state, System.currentTimeMillis()))
        }
    }

    override fun getConnectionState(
        device: BtDevice,
        callback: ResultCallback<ConnectionState>
    ) {
        coroutineScope.launch {
            // A cached state takes precedence over a live check; for an unbonded device the
            // callback receives UNSET, because state still holds that value at the fallback below.
            val state = deviceStates.getOrDefault(device, ConnectionState.UNSET)
            if (state != ConnectionState.UNSET) {
                callback.invoke(state)
                return@launch
            }

            val bluetoothDevice = findBondedDevice(device) ?: run {
                callback.invoke(state)
                return@launch
            }

            // The reflective result is mapped to CONNECTED or DISCONNECTED but is not cached.
            checkConnection(bluetoothDevice) {
                callback.invoke(
                    if (it) {
                        ConnectionState.CONNECTED
                    } else {
                        ConnectionState.DISCONNECTED
                    }
                )
            }
        }.checkReceiver()
    }

    /**
     * Observers registered through addListener; because this is a HashSet, adding the same
     * listener twice keeps one entry, and notification order is unspecified.
     */
    private val observers = HashSet<StateListener>()

    override fun addListener(observer: StateListener) {
        observers.add(observer)
    }

    @RequiresPermission(allOf = [Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT])
    override fun connect(
        device: BtDevice,
        callback: ResultCallback<Boolean>,
    ) {
        coroutineScope.launch {
            // While the adapter is off, the device is recorded as pending, so the next STATE_ON
            // broadcast connects it.
            if (!isBluetoothEnabled()) {
                adapterStateReceiver.setPendingDevice(device)
            }

            // When no bonded device matches, the coroutine ends with false, without moving the
            // state to CONNECTING.
            val bluetoothDevice = findBondedDevice(device) ?: run {
                callback.invoke(false)
                return@launch
            }

            // CONNECTING is recorded and sent to observers before the handler starts; later ACL
            // broadcasts move it on to CONNECTED or DISCONNECTED.
            updateState(device, ConnectionState.CONNECTING)
            connectionHandler.connect(bluetoothDevice) {
                callback.invoke(it)
            }
        }.checkReceiver()
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    override fun disconnect(
        device: BtDevice,
        callback: ResultCallback<Boolean>,
    ) {
        coroutineScope.launch {
            // An unbonded device ends here with false.
            val bluetoothDevice = findBondedDevice(device) ?: run {
                callback.invoke(false)
                return@launch
            }
            // The state is not changed here; DISCONNECTING and DISCONNECTED arrive later through
            // the ACL broadcasts handled by deviceReceiver.
            connectionHandler.disconnect(bluetoothDevice, callback)
        }.checkReceiver()
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    override fun checkConnected(
        device: BtDevice,
        callback: ResultCallback<Boolean>
    ) {
        coroutineScope.launch {
            // Unlike getConnectionState, the bond check comes before the cache, so an unbonded
            // device reports false even if a cached state exists.
            val bluetoothDevice = findBondedDevice(device) ?: run {
                callback.invoke(false)
                return@launch
            }

            val state = deviceStates.getOrDefault(device, ConnectionState.UNSET)
            if (state != ConnectionState.UNSET) {
                // DISCONNECTING counts as connected because it is set when a disconnect is
                // requested, while the link is still up.
                callback.invoke(state == ConnectionState.CONNECTED || state == ConnectionState.DISCONNECTING)
                return@launch
            }

            checkConnection(bluetoothDevice) {
                callback.invoke(it)
            }
        }.checkReceiver()
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    override suspend fun isBluetoothEnabled() = bluetoothAdapter.isEnabled

    /**
     * Power listeners, called by the receiver registered in init.
     */
    private val adapterStateListeners = HashSet<ResultCallback<PowerState>>()

    override fun addPowerStateListener(observer: ResultCallback<PowerState>) {
        adapterStateListeners.add(observer)
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    override suspend fun readBondedDevices(): Set<BtDevice> {
        if (!permissionController.isPermissionGranted(Permission.BLUETOOTH_CONNECT)) {
            return emptySet()
        }

        // A null bondedDevices is treated as empty, and devices with a null address are dropped
        // because toDeviceInfo returns null for them.
        return (bluetoothAdapter.bondedDevices ?: emptySet())
            .mapNotNull {
                it.toDeviceInfo()
            }
            .toSet()
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    private val deviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action = intent.action
            // Intents without an EXTRA_DEVICE device, or whose device has no address, return
            // before the action is examined.
            val deviceInfo = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.let {
                it.toDeviceInfo()
            } ?: return

            // Only the three ACL actions change state; ACTION_FOUND and ACTION_DISCOVERY_FINISHED
            // are accepted and ignored.
            when (action) {
                BluetoothDevice.ACTION_FOUND -> {}

                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    updateState(deviceInfo, ConnectionState.CONNECTED)
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {}
                BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED -> {
                    updateState(deviceInfo, ConnectionState.DISCONNECTING)
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    updateState(deviceInfo, ConnectionState.DISCONNECTED)
                }
            }
        }
    }

    private val adapterStateReceiver = object : BroadcastReceiver() {

        // At most one device waits for the adapter; a second call to setPendingDevice replaces the
        // first.
        private var pendingDevice: BtDevice? = null

        private fun markAllDisconnected() {
            // updateState only replaces values under existing keys, so iterating deviceStates.keys
            // while it writes adds no keys. Because updateState skips unchanged states, the
            // STATE_OFF pass that follows STATE_TURNING_OFF emits no second round of events.
            for (device in deviceStates.keys) {
                updateState(device, ConnectionState.DISCONNECTED)
            }
        }

        fun setPendingDevice(device: BtDevice) {
            pendingDevice = device
        }

        @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
        override fun onReceive(context: Context, intent: Intent) {
            val action  = intent.action
            if (action != BluetoothAdapter.ACTION_STATE_CHANGED) {
                return
            }

            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)

            when (state) {
                BluetoothAdapter.STATE_TURNING_OFF -> {
                    markAllDisconnected()
                }
                BluetoothAdapter.STATE_OFF -> {
                    markAllDisconnected()
                }
                else -> {}
            }

            // Copied to a local so the smart cast to non-null holds for the connect call.
            val pendingDevice = pendingDevice
            if (pendingDevice != null) {
                when (state) {
                    BluetoothAdapter.STATE_TURNING_OFF -> {}
                    BluetoothAdapter.STATE_ON -> {
                        // The pending device is cleared after the connect call, so it gets one
                        // attempt on the first STATE_ON; TURNING_OFF and other states leave it
                        // waiting.
                        this@BluetoothConnectionManager.connect(pendingDevice)
                        this.pendingDevice = null
                    }
                    else -> {}
                }
            }
        }
    }

    fun handleIntent(intent: Intent) {
        // Adapter power changes go to adapterStateReceiver; every other action, including
        // unrelated ones, goes to deviceReceiver, which ignores what it does not match.
        if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
            adapterStateReceiver.onReceive(appContext, intent)
            return
        }
        deviceReceiver.onReceive(appContext, intent)
    }

    fun BluetoothDevice.toDeviceInfo(): BtDevice? {
        val address = this.address ?: return null
        // Without a name, the address in parentheses is used, so 00:11:22:33:44:55 becomes
        // (00:11:22:33:44:55). The device type is derived from bluetoothClass together with that
        // name, falling back to UNCATEGORIZED.
        val name = this.name ?: "($address)"

        return BtDevice(
            name = name,
            address = address,
            type = bluetoothClass?.let {
                it.toDeviceType(name)
            } ?: DeviceCategory.UNCATEGORIZED,
        )
    }
}
