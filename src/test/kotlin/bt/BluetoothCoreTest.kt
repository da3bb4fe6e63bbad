/*
 * Tests the app's Bluetooth core over Robolectric shadows of the adapter, the bonded devices and
 * the headset and GATT server profile proxies. It covers listing paired devices, pinning the first
 * AirPods automatically with its model, and reading the pin and model back after a restart. It
 * also covers connecting and disconnecting through the headset proxy, waiting for Bluetooth to
 * come on, and recording ACL broadcasts. Permission requests made before an activity exists are
 * covered too, as is the Bluetooth mock. Each test calls setUp before building a component with
 * newComponent. Asynchronous results are polled with the local await, which returns the first
 * non-null value.
 */
package bt

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.bluetooth.BtDevice
import app.bluetooth.DeviceRegistry
import app.device.ConnectionState
import app.device.DeviceModel
import app.device.PinnedDeviceProvider
import app.storage.KeyValueStorageProvider
import com.valvivel.telriren.App
import com.valvivel.telriren.MainActivity
import domain.AppCore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import mocks.Mocks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import permissions.Permission
import permissions.PermissionResult
import testing.newComponent

@RunWith(RobolectricTestRunner::class)
class BluetoothCoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val airPods = bonded("AirPods Pro", "11:22:33:44:55:66", 0x240404) // audio/video headset
    private val speaker = bonded("Speaker", "66:55:44:33:22:11", 0x240414) // audio/video loudspeaker

    /**
     * BluetoothClass has no public constructor, so it is built by reflection from the class value.
     */
    private fun bonded(name: String, address: String, deviceClass: Int): BluetoothDevice =
        adapter.getRemoteDevice(address).also { device ->
            shadowOf(device).setName(name)
            shadowOf(device).setBluetoothClass(
                ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.java, deviceClass))
            )
        }

    /**
     * With grant = false no Bluetooth permission is given, so a test can grant a subset itself or
     * none.
     */
    private fun setUp(grant: Boolean = true) {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(speaker, airPods))
    }

    /** The user pins the speaker once the first AirPods has been pinned automatically, and stored. */
    private fun pinSpeaker(core: AppCore): BtDevice {
        // Waits until the automatic pin is stored, read through a fresh provider over the same
        // storage, before pinning the speaker so the test's choice is the later one.
        await { PinnedDeviceProvider(KeyValueStorageProvider(app)).getDefaultDevice() }
        val device = core.bluetoothViewModel().devices.value.first { it.name == "Speaker" }
        core.pinnedDeviceProvider().setDefaultDevice(device)
        return device
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms between tries, and returns
     * the first non-null value. Boolean conditions are written with takeIf so they stay null until
     * they hold, for example Unit.takeIf { pinned == null }.
     */
    private fun <T : Any> await(value: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun pairedDevicesAreListedAndTheFirstAirPodsIsPinnedWithItsModel() {
        setUp()
        val core = newComponent().core
        // Waits for both names, since the list may fill in more than one step.
        val names = await { core.bluetoothViewModel().devices.value.map { it.name }.toSet().takeIf { it.size == 2 } }
        assertEquals(setOf("AirPods Pro", "Speaker"), names)
        val pinned = await { core.pinnedDeviceProvider().getDefaultDevice() }
        assertEquals("AirPods Pro", pinned.name)
        // The model is never set by this test, so it has to come from the app's own detection of
        // the pinned AirPods.
        assertEquals(DeviceModel.AIRPODS_PRO, await { core.deviceModelStore().findModel(pinned) })
    }

    @Test
    fun pinnedDeviceAndModelAreReadBackAfterRestart() {
        setUp()
        val core = newComponent().core
        val device = pinSpeaker(core)
        // A model that does not match the device's name, so the read-back below comes from
        // storage.
        core.deviceModelStore().setModel(device, DeviceModel.AIRPODS_3)

        // A second component over the same application storage must read back the pinned speaker
        // and its stored model.
        val restarted = newComponent().core
        assertEquals(device, restarted.pinnedDeviceProvider().getDefaultDevice())
        assertEquals(DeviceModel.AIRPODS_3, restarted.deviceModelStore().getModel(device))
    }

    @Test
    fun toggleConnectsAndDisconnectsThePinnedDeviceThroughTheHeadsetProxy() {
        setUp()
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        val core = newComponent().core
        val device = pinSpeaker(core)
        val states = mutableListOf<ConnectionState>()
        // States are collected on the main scope, which await drives by idling the main looper.
        core.deviceStateController().observeDeviceState(MutableStateFlow(device))
            .onEach { states += it!!.state }.launchIn(core.threadScopes().mainScope)
        // Waits for the first DISCONNECTED so the toggle below starts from a disconnected device.
        await { states.takeIf { ConnectionState.DISCONNECTED in it } }

        core.toggle.toggle()
        await { headset.connectedDevices.takeIf { speaker in it } }
        // The test sends the ACL broadcast itself, and CONNECTED is awaited only after it.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker))
        await { states.takeIf { ConnectionState.CONNECTED in it } }

        core.toggle.toggle()
        await { headset.connectedDevices.takeIf { it.isEmpty() } }
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker))
        // Size above 4 ensures the final DISCONNECTED is the new one. The full run DISCONNECTED,
        // CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED has 5 entries, while the first one is
        // only the starting state.
        await { states.takeIf { it.last() == ConnectionState.DISCONNECTED && it.size > 4 } }
        // Entries before CONNECTING are dropped and repeats are collapsed, so the order of the
        // four transitions is what is compared.
        assertEquals(
            listOf(ConnectionState.CONNECTING, ConnectionState.CONNECTED, ConnectionState.DISCONNECTING, ConnectionState.DISCONNECTED),
            states.drop(states.indexOf(ConnectionState.CONNECTING)).distinct(),
        )
    }

    @Test
    fun disconnectNeedsOnlyTheConnectPermissionAndReachesTheGattServer() {
        // Only BLUETOOTH_CONNECT is granted; BLUETOOTH_SCAN stays missing for the whole test.
        setUp(grant = false)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        val gattServer = Shadow.newInstanceOf(BluetoothGattServer::class.java)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.GATT_SERVER, gattServer)
        val connector = newComponent().core.deviceConnector()
        val device = runBlocking { connector.readBondedDevices() }.first { it.name == "Speaker" }
        connector.connect(device) {}
        await { headset.connectedDevices.takeIf { speaker in it } }

        var disconnected: Boolean? = null
        connector.disconnect(device) { disconnected = it }
        // The disconnect callback must report success, the headset list must be empty, and the
        // GATT server connection to the speaker must be cancelled as well.
        assertEquals(true, await { disconnected })
        assertEquals(emptyList<BluetoothDevice>(), headset.connectedDevices)
        assertTrue(shadowOf(gattServer).isConnectionCancelled(speaker))
    }

    @Test
    fun deviceWithoutNameOrClassIsConnected() {
        setUp()
        // A bonded device with neither a name nor a Bluetooth class set.
        val unknown = adapter.getRemoteDevice("12:34:56:78:9A:BC")
        shadowOf(adapter).setBondedDevices(setOf(speaker, airPods, unknown))
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset::class.java))
        val connector = newComponent().core.deviceConnector()
        var connected: Boolean? = null
        connector.connect(runBlocking { connector.readBondedDevices() }.single { it.address == unknown.address }) { connected = it }
        assertEquals(true, await { connected })
    }

    @Test
    fun connectWhileBluetoothIsOffConnectsOnceItIsOn() {
        setUp()
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        val connector = newComponent().core.deviceConnector()
        val device = runBlocking { connector.readBondedDevices() }.first { it.name == "Speaker" }
        // While off, the platform lists no bonded devices.
        shadowOf(adapter).setEnabled(false)
        shadowOf(adapter).setBondedDevices(emptySet())
        var connected: Boolean? = null
        connector.connect(device) { connected = it }
        // While Bluetooth is off the connect callback reports false.
        assertEquals(false, await { connected })

        // The bonded list is restored before the STATE_ON broadcast, since the platform lists
        // bonded devices only while Bluetooth is on; the speaker then connects with no second
        // connect call.
        shadowOf(adapter).setBondedDevices(setOf(speaker, airPods))
        shadowOf(adapter).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        await { headset.connectedDevices.takeIf { speaker in it } }
    }

    @Test
    fun clearedPinReachesTheObserversOfThePinnedDevice() {
        setUp()
        val core = newComponent().core
        var pinned: BtDevice? = null
        // Observes the pinned-device flow itself, so clearing the pin has to reach this observer
        // as a null state.
        core.deviceStateController().observeDeviceState(core.pinnedDeviceProvider().deviceFlow)
            .onEach { pinned = it?.device }.launchIn(core.threadScopes().mainScope)
        await { pinned }
        core.pinnedDeviceProvider().setDefaultDevice(null)
        await { Unit.takeIf { pinned == null } }
    }

    @Test
    fun aclBroadcastToTheManifestReceiverIsRecordedInTheConnectionHistory() {
        setUp()
        // Only the component is built; no activity exists when the broadcast is sent.
        newComponent()
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, airPods))
        val history = KeyValueStorageProvider(app).getStorage("connect_history")
        // Polled, since the history entry is written asynchronously; its JSON must record the
        // CONNECTED state.
        await { history[airPods.address]?.takeIf { it.contains("\"state\":\"CONNECTED\"") } }
    }

    @Test
    fun bluetoothPermissionsRequestedBeforeTheActivityGoThroughItsRequester() {
        setUp(grant = false)
        val component = newComponent()
        var results: List<PermissionResult>? = null
        val heard = mutableListOf<List<Pair<Permission, Boolean>>>()
        component.permissionController.addResultObserver { answer -> heard += answer.map { it.permission to it.granted } }
        // Asked before any activity exists; the request is expected to wait until MainActivity
        // starts and then be passed on in the same order.
        component.permissionController.requestPermissions(Permission.BLUETOOTH_CONNECT, Permission.BLUETOOTH_SCAN) { results = it }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), request.requestedPermissions.toList())
        // The answers go by position, so CONNECT is granted and SCAN denied, and the callback must
        // match them.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(Permission.BLUETOOTH_CONNECT to true, Permission.BLUETOOTH_SCAN to false),
            results!!.map { it.permission to it.granted })

        // Observers hear each answer once, queued or asked for while an activity listens (beside the full snapshots).
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        component.permissionController.requestPermissions(Permission.BLUETOOTH_SCAN) {}
        val again = shadowOf(next).lastRequestedPermission
        next.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Lists with as many entries as Permission has values (five) are full snapshots and are
        // filtered out. What remains must be the earlier two-entry answer and the one-entry SCAN
        // answer, each heard once.
        assertEquals(listOf(results!!.map { it.permission to it.granted }, listOf(Permission.BLUETOOTH_SCAN to true)),
            heard.filter { it.size < Permission.values().size })
    }

    @Test
    fun bluetoothMockListsTheSampleDevicesOnceGrantedAndConnectsThemAfterItsDelay() {
        // Only the Bluetooth part is mocked: the first flag of Mocks.
        val component = newComponent(App.config.copy(mocks = Mocks(true, false, false)))
        val controller = component.controller
        // Before the permissions are forced, the mock lists no bonded devices.
        assertEquals(emptySet<BtDevice>(), runBlocking { controller.readBondedDevices() })
        component.requireMocks().forceGrantBtPermissions(component.core.bluetoothViewModel())
        assertEquals(DeviceRegistry.INSTANCE.devices, runBlocking { controller.readBondedDevices() })

        var connected: Boolean? = null
        controller.connect(DeviceRegistry.INSTANCE.devices.first()) { connected = it }
        // The mock connects only after a delay, so its callback is awaited.
        assertEquals(true, await { connected })
    }
}
