/*
 * Exercises the device chooser on the main screen. launch() grants permissions, sets the adapter's
 * flag and bonded devices, and lets a test seed the new core before building MainActivity. Rows
 * and the pinned row are found by polling the RecyclerView, because the list fills asynchronously.
 * Tests cover pinning by tap, storing a model per device, the settings button for each Bluetooth
 * problem, the permission overlay, the About link, and that no main-thread task outlives the
 * screen.
 */
package ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.bluetooth.BtDevice
import app.bluetooth.DeviceCategory
import app.device.DeviceModel
import com.valvivel.telriren.AboutActivity
import com.valvivel.telriren.MainActivity
import com.valvivel.telriren.R
import domain.AppCore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import testing.newComponent

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1200dp")
class ChooserTest {
    /**
     * JUnit makes a new instance for each test, so these devices and their shadows are set up
     * again every time.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val airPods = bonded("AirPods Pro", "11:22:33:44:55:66", 0x240404)
    private val laptop = bonded("Laptop", "66:55:44:33:22:11", 0x10C)

    private fun bonded(name: String, address: String, deviceClass: Int): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            // BluetoothClass has no public int constructor, so it is called reflectively with the
            // raw class value.
            shadowOf(it).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.java, deviceClass)))
        }

    private fun launch(
        vararg devices: BluetoothDevice,
        permissions: List<String> = listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
        enabled: Boolean = true,
        before: (AppCore) -> Unit = {},
    ): MainActivity {
        // Shadows are set before newComponent, so both the component and the activity see this
        // state. before() runs on the new core ahead of the activity.
        shadowOf(app).grantPermissions(*permissions.toTypedArray())
        shadowOf(adapter).setEnabled(enabled)
        shadowOf(adapter).setBondedDevices(devices.toSet())
        before(newComponent().core)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Runs up to 300 rounds, each advancing the looper clock 20 ms and then sleeping 10 ms. It
     * returns the first non-null value and throws otherwise. For example, a lookup that succeeds
     * in round 5 returns after 100 ms of looper time.
     */
    private fun <T : Any> await(value: () -> T?): T {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * A TextView, a Button included, gives only its own text and stops the descent. A view that is
     * neither a TextView nor a group gives nothing.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * Keeps polling until the list holds exactly count children, so a list that never reaches
     * count times out.
     */
    private fun MainActivity.rows(count: Int): List<View> = findViewById<RecyclerView>(R.id.devices_list)
        .let { list -> await { (0 until list.childCount).map { list.getChildAt(it) }.takeIf { it.size == count } } }

    /**
     * The pinned row is the one holding a model spinner. The wait lasts until the row named name
     * carries it.
     */
    private fun MainActivity.pinnedRow(name: String): View =
        await { rows(2).firstOrNull { it.findViewById<Spinner>(R.id.model_spinner) != null && name in it.texts() } }

    /**
     * Registers a fake activity for the action, so the intent resolves in the shadow package
     * manager.
     */
    private fun resolvable(action: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(action), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "system"; name = "Settings" } }
    )

    private fun btDevice(device: BluetoothDevice, category: DeviceCategory) = BtDevice(device.name, device.address, category)

    @Test
    fun pairedDevicesAreRowsWithNamePinRadioToggleAndModelSpinner() {
        val activity = launch(airPods, laptop)
        val pinned = activity.pinnedRow("AirPods Pro")
        val other = activity.rows(2).first { it !== pinned }
        assertEquals("Laptop", other.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.VISIBLE, other.findViewById<View>(R.id.checkbox).visibility)
        assertEquals(View.VISIBLE, pinned.findViewById<View>(R.id.connect_toggle).visibility)
        assertTrue(listOf(pinned, other).all { it.findViewById<ImageView>(R.id.icon).drawable != null })
        // The spinner position equals the enum ordinal.
        assertEquals(DeviceModel.AIRPODS_PRO.ordinal, pinned.findViewById<Spinner>(R.id.model_spinner).selectedItemPosition)
    }

    @Test
    fun tappingARowPinsItsDevice() {
        val activity = launch(airPods, laptop)
        activity.pinnedRow("AirPods Pro")
        activity.rows(2).first { "Laptop" in it.texts() }.performClick()
        activity.pinnedRow("Laptop")
        // AppComponent.component is read here, and newComponent has pointed it at this test's
        // component.
        assertEquals("Laptop", newestCore().pinnedDeviceProvider().getDefaultDevice()?.name)
    }

    private fun newestCore() = com.valvivel.telriren.AppComponent.component.core

    @Test
    fun eachModelChosenIsStoredAndRefreshesThePinnedRowAndAnUnsupportedDeviceGetsASnackbar() {
        val laptopDevice = btDevice(laptop, DeviceCategory.COMPUTER)
        val activity = launch(airPods, laptop, permissions = listOf(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ))
        // Pinned by a tap once the AirPods are pinned on their own, as a user would.
        activity.pinnedRow("AirPods Pro")
        activity.rows(2).first { "Laptop" in it.texts() }.performClick()
        // Looks the pinned row up afresh on every call, because RecyclerView can rebind its rows
        // after a change.
        fun choose(model: DeviceModel) = activity.pinnedRow("Laptop").findViewById<Spinner>(R.id.model_spinner).setSelection(model.ordinal)

        choose(DeviceModel.AIRPODS_1_2)
        // The chosen model replaces "Unknown model" and brings up the connect icon. The store is
        // then queried with a BtDevice rebuilt from the same name and address.
        await { activity.pinnedRow("Laptop").takeIf { "Unknown model" !in it.texts() && it.findViewById<View>(R.id.connect_icon).visibility == View.VISIBLE } }
        assertEquals(DeviceModel.AIRPODS_1_2, newestCore().deviceModelStore().findModel(laptopDevice))
        // A laptop given an AirPods model is still reported unsupported, both in the snackbar and
        // in the description.
        await { "Device not supported".takeIf { it in activity.window.decorView.texts() } }
        assertEquals("Connect unavailable", activity.findViewById<TextView>(R.id.description).text.toString())
        choose(DeviceModel.UNSPECIFIED)
        await { activity.pinnedRow("Laptop").takeIf { "Unknown model" in it.texts() } }
    }

    @Test
    fun bluetoothOffButtonEnablesBluetooth() {
        resolvable(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // With no devices and Bluetooth off, the settings button offers to enable Bluetooth.
        val activity = launch(enabled = false)
        val button = activity.findViewById<Button>(R.id.settings_button)
        await { button.takeIf { it.text == "Enable Bluetooth" && it.visibility == View.VISIBLE } }.performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun noPermissionButtonRequestsConnectAndScan() {
        // With nothing granted, the request must hold exactly connect and scan.
        val activity = launch(permissions = emptyList())
        val button = activity.findViewById<Button>(R.id.settings_button)
        await { button.takeIf { it.text == "Grant permissions" } }.performClick()
        val requested = shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet()
        assertEquals(setOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), requested)
    }

    @Test
    fun noPairedDevicesButtonOpensBluetoothSettings() {
        resolvable(Settings.ACTION_BLUETOOTH_SETTINGS)
        val activity = launch()
        val button = activity.findViewById<Button>(R.id.settings_button)
        await { button.takeIf { it.text == "Pair a device" } }.performClick()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun warningIconOpensThePermissionOverlayWithItsEntries() {
        // Seeds a pinned AirPods device with a known model before the activity starts. Scan is
        // granted here, but location and the other entries below are not.
        val activity = launch(airPods, laptop) {
            val device = btDevice(airPods, DeviceCategory.AUDIO_VIDEO)
            it.pinnedDeviceProvider().setDefaultDevice(device)
            it.deviceModelStore().setModel(device, DeviceModel.AIRPODS_PRO)
        }
        val icon = activity.pinnedRow("AirPods Pro").findViewById<View>(R.id.connect_icon)
        await { icon.takeIf { it.visibility == View.VISIBLE } }.performClick()
        assertEquals("Connect unavailable\nScan permission needed", activity.findViewById<TextView>(R.id.description).text.toString())
        // The overlay list fills asynchronously, and its three entries must appear in this order.
        val entries = await { activity.findViewById<RecyclerView>(R.id.warnings_list)?.takeIf { it.childCount == 3 } }
        assertEquals(listOf("Location", "Background location", "Notifications"), (0 until 3).map {
            entries.getChildAt(it).findViewById<TextView>(R.id.action_title).text.toString()
        })
    }

    @Test
    fun titleAnimationEndsWithTheScreen() {
        newComponent()
        val looper = shadowOf(Looper.getMainLooper())
        // Ten seconds of looper time let the title animation run before the activity is paused,
        // stopped and destroyed.
        Robolectric.buildActivity(MainActivity::class.java).setup().also { looper.idleFor(Duration.ofSeconds(10)) }.pause().stop().destroy()
        // Nothing may stay scheduled on the main thread once the screen is gone.
        await { looper.nextScheduledTaskTime.takeIf { it == Duration.ZERO } }
    }

    @Test
    fun aboutLinkOpensAboutActivity() {
        val activity = launch()
        activity.findViewById<View>(R.id.about_link).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component?.className)
        // The captured intent is used to build AboutActivity, as the system would deliver it.
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        assertTrue("Telriren: a Bluetooth headset manager" in about.window.decorView.texts())
    }
}
