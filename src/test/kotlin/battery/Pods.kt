package battery

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import app.bluetooth.BtDevice
import app.device.DeviceModel
import com.valvivel.telriren.AppComponent
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import testing.newComponent

/**
 * The pinned AirPods Pro, bonded and connected, with Bluetooth on, LE and the Bluetooth permissions in place,
 * through Robolectric's shadows and the app's own component.
 */
class Pods {
    val app: Application = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val pods: BluetoothDevice = adapter.getRemoteDevice("11:22:33:44:55:66").also { shadowOf(it).setName("AirPods Pro") }
    lateinit var component: AppComponent
    lateinit var device: BtDevice

    fun start(): Pods {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(pods))
        component = newComponent()
        device = runBlocking { component.core.deviceConnector().readBondedDevices() }.single()
        // The model first: pinned without one, the phone may tell the watch UNSPECIFIED last.
        component.core.deviceModelStore().setModel(device, DeviceModel.AIRPODS_PRO)
        component.core.pinnedDeviceProvider().setDefaultDevice(device)
        component.handleIntent(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pods))
        return this
    }

    /** Waits for the app's LE scan and hands it these advertisements. */
    fun deliver(vararg results: ScanResult) {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        await { scanner.scanCallbacks.isNotEmpty() }
        scanner.scanCallbacks.forEach { it.onBatchScanResults(results.toMutableList()) }
    }

    /** An advertisement of the pods carrying this manufacturer-specific data. */
    fun advert(data: ByteArray, device: BluetoothDevice = pods, company: Int = 0x004C): ScanResult {
        val record = byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), company.toByte(), (company shr 8).toByte()) + data
        return ScanResult(device, ScanRecord.parseFromBytes(record), -40, SystemClock.elapsedRealtimeNanos())
    }

    fun fusedCase() = (component.core.fusedBatteryProvider().state.value?.battery as? app.battery.scan.BatteryInfo)?.case
}

/** A proximity-pairing message: status byte, pod levels byte, charging flags and case level byte. */
fun proximity(status: Int, pods: Int, flagsCase: Int) =
    byteArrayOf(0x07, 0x19, 0x01, 0x0E, 0x20, status.toByte(), pods.toByte(), flagsCase.toByte()) + ByteArray(19)

/** Runs the main looper until the condition holds (the app works on background threads too). */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not reached" }
        Thread.sleep(20)
    }
}

/** Lets background work that would follow an update finish, then runs the main looper. */
fun settle(millis: Long = 300) {
    Thread.sleep(millis)
    shadowOf(Looper.getMainLooper()).idle()
}
