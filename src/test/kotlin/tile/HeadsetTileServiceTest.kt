/*
 * Runs the quick settings tile service against a simulated pair of earbuds and checks what the
 * tile shows and does. Pods supplies the app, adapter, device and component. listening() creates
 * the service, forces its tile into existence and starts listening. waitFor advances the main
 * looper's clock until the label, subtitle, state or icon matches. Frames are paused before each
 * test and listening stops after it, so the endless progress animation stays bounded.
 */
package tile

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Looper
import android.service.quicksettings.Tile
import battery.Pods
import battery.proximity
import com.valvivel.telriren.MainActivity
import com.valvivel.telriren.tile.HeadsetTileService
import com.valvivel.telriren.tile.foreground.ForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import testing.newComponent
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeadsetTileServiceTest {
    // The tile's progress animation is endless: frames come only as the test advances the clock.
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    private var service: HeadsetTileService? = null

    // The shadow makes its tile on first use: made here, before the app's threads race to it.
    private fun listening() = Robolectric.buildService(HeadsetTileService::class.java).create().get().apply { qsTile; onStartListening() }
        .also { service = it }

    // Stops the tile's animation, so it does not run on into later tests.
    @After
    fun stopListening() {
        service?.onStopListening()
    }

    /** Runs the main looper, its clock included (the icon waits on delays), until the check holds. */
    private fun waitFor(check: () -> Boolean) {
        // Sets a 30-second wall-clock limit. Each round sleeps 20 ms for background threads, then
        // advances the looper clock by 100 ms, so delayed posts fire without a real wait.
        val end = System.currentTimeMillis() + 30_000
        while (!check()) {
            // Once the deadline passes, check throws IllegalStateException with "not reached",
            // which fails the test.
            check(System.currentTimeMillis() < end) { "not reached" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /**
     * Hands an ACL broadcast for the pods' device straight to the component's intent handler.
     */
    private fun Pods.acl(action: String) = component.handleIntent(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, pods))

    @Test
    fun showsPinnedDeviceStateAndBatteryIcon() {
        val pods = Pods().start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        pods.deliver(pods.advert(proximity(0x00, 0x86, 0x03)))
        val tile = listening().qsTile
        waitFor { tile.label == "AirPods Pro" && tile.subtitle == "80%|30%|60%" && tile.state == Tile.STATE_ACTIVE }
        // A separate renderer over the same state flows yields the frame the tile should show, so
        // the icon can be compared pixel for pixel.
        val frames = app.tile.icon.TileRenderer(pods.component.tileStateModel.state, pods.app.resources, pods.component.fusedBatteryProvider.state)
        waitFor { tile.icon.type == Icon.TYPE_BITMAP && tile.icon.bitmap.sameAs(frames.batteryRenderer.frame().bitmap) }
        // The tile keeps its foreground service running, which posts its notification.
        assertTrue(generateSequence { shadowOf(pods.app).nextStartedService }.any { it.component?.className == ForegroundService::class.java.name })
        // With the app's notifications turned off, the service still makes the channel it posts on.
        val notifications = pods.app.getSystemService(NotificationManager::class.java).also { shadowOf(it).setNotificationsEnabled(false) }
        // Created after notifications were switched off, so its onCreate runs under that setting.
        val service = Robolectric.buildService(ForegroundService::class.java).create().get()
        assertEquals(3839, shadowOf(service).lastForegroundNotificationId)
        assertNotNull(notifications.getNotificationChannel("tile_foreground_notifications"))

        pods.acl(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        waitFor { tile.label == "Disconnected" && tile.state == Tile.STATE_INACTIVE }
    }

    @Test
    fun followsBluetoothPowerChanges() {
        val pods = Pods().start()
        pods.acl(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        val tile = listening().qsTile
        waitFor { tile.label == "Disconnected" }
        // Sets the shadow adapter's enabled flag to match the broadcast, true only for STATE_ON,
        // before sending it.
        fun power(state: Int) {
            shadowOf(pods.adapter).setEnabled(state == BluetoothAdapter.STATE_ON)
            pods.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
        // Turning off already shows "Bluetooth off", while turning on has a label of its own. The
        // inactive state is only asserted once Bluetooth is fully off.
        power(BluetoothAdapter.STATE_TURNING_OFF)
        waitFor { tile.label == "Bluetooth off" }
        power(BluetoothAdapter.STATE_OFF)
        waitFor { tile.label == "Bluetooth off" && tile.state == Tile.STATE_INACTIVE }
        power(BluetoothAdapter.STATE_TURNING_ON)
        waitFor { tile.label == "Bluetooth turning on" }
        power(BluetoothAdapter.STATE_ON)
        waitFor { tile.label == "Disconnected" && tile.state == Tile.STATE_INACTIVE }
    }

    @Test
    fun clickConnectsDisconnectedPinnedDevice() {
        val pods = Pods().start()
        // Disconnecting first makes the click below take the connect path.
        pods.acl(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        val service = listening()
        waitFor { service.qsTile.label == "Disconnected" }
        service.onClick()
        waitFor { service.qsTile.label == "Connecting" }
    }

    @Test
    fun clickDisconnectsConnectedPinnedDevice() {
        val pods = Pods().start()
        // Marks the device connected on the shadow, so the tile starts active and the click takes
        // the disconnect path.
        shadowOf(pods.pods).setConnected(true)
        val service = listening()
        waitFor { service.qsTile.state == Tile.STATE_ACTIVE }
        service.onClick()
        waitFor { service.qsTile.label == "Disconnecting" }
    }

    @Test
    fun clickWithBluetoothOffOpensTheApp() {
        val app = RuntimeEnvironment.getApplication()
        // Bluetooth is off before the component is built, and the expected result of a click is
        // MainActivity started on the application.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        newComponent()
        val service = listening()
        // Any label at all means the tile has received its first state.
        waitFor { service.qsTile.label != null }
        service.onClick()
        waitFor { shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    }
}
