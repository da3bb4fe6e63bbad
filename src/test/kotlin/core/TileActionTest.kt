/*
 * Starts MainActivity with a "tile_action" extra and checks what each action does before the
 * activity finishes. The open-on-phone action is expected to start a new MainActivity. The toggle
 * action, with a bonded device pinned, is expected to drive the tile state collected from
 * tileStateModel through IN_PROGRESS. Results come from other threads, so they are polled.
 */
package core

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import app.bluetooth.BtDevice
import app.bluetooth.DeviceCategory
import com.valvivel.telriren.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.newComponent
import tile.TileState

@RunWith(RobolectricTestRunner::class)
class TileActionTest {
    /**
     * Builds the activity from an explicit intent that carries the action, and setup() takes it to
     * resumed with that intent.
     */
    private fun launch(action: String) = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("tile_action", action)
    ).setup().get()

    private fun waitFor(check: () -> Boolean) {
        // Runs up to 100 rounds of a 20 ms sleep plus a main-looper idle, about two seconds. It
        // returns without failing, so each test asserts afterwards.
        repeat(100) { if (!check()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
    }

    @Test
    fun openOnPhoneOpensMainScreenAndFinishes() {
        newComponent()
        val activity = launch("tile_action_open_on_phone")
        assertTrue(activity.isFinishing)
        var started: Intent? = null
        // Keeps the first started intent that is found, and later rounds leave it unchanged.
        waitFor { started = started ?: shadowOf(activity).nextStartedActivity; started != null }
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun toggleConnectsPinnedDeviceAndFinishes() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("11:22:33:44:55:66")))
        val component = newComponent()
        component.pinnedDeviceProvider.setDefaultDevice(BtDevice("AirPods", "11:22:33:44:55:66", DeviceCategory.AUDIO_VIDEO))
        val states = mutableListOf<TileState?>()
        // Unconfined starts the collector at once on this thread and resumes it on whichever
        // thread emits, so no looper has to run for the list to fill.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { component.tileStateModel.state.collect { states += it?.tileViewState } }
        val activity = launch("tile_action_toggle")
        assertTrue(activity.isFinishing)
        waitFor { TileState.IN_PROGRESS in states }
        scope.cancel()
        assertTrue(states.toString(), TileState.IN_PROGRESS in states)
    }
}
