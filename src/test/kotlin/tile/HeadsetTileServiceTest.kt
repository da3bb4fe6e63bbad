package tile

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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import testing.newComponent
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeadsetTileServiceTest {
    private fun listening() = Robolectric.buildService(HeadsetTileService::class.java).create().get().apply { onStartListening() }

    /** Runs the main looper, its clock included (the icon waits on delays), until the check holds. */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "not reached" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun Pods.acl(action: String) = component.handleIntent(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, pods))

    @Test
    fun showsPinnedDeviceStateAndBatteryIcon() {
        val pods = Pods().start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        pods.deliver(pods.advert(proximity(0x00, 0x86, 0x03)))
        val tile = listening().qsTile
        waitFor { println("DBG ${tile.label}|${tile.subtitle}|${tile.state}|${pods.component.flowHub.state.value}|${pods.component.core.bluetoothViewModel().status.value}|${pods.component.core.batteryInfoTracker().batteryInfoFlow.value}"); tile.label == "AirPods Pro" && tile.subtitle == "80%|30%|60%" && tile.state == Tile.STATE_ACTIVE }
        val frames = app.tile.icon.TileRenderer(pods.component.flowHub.state, pods.app.resources, pods.component.prefsStore.state)
        waitFor { tile.icon.type == Icon.TYPE_BITMAP && tile.icon.bitmap.sameAs(frames.batteryRenderer.frame().bitmap) }
        // The tile keeps its foreground service running, which posts its notification.
        assertTrue(generateSequence { shadowOf(pods.app).nextStartedService }.any { it.component?.className == ForegroundService::class.java.name })
        val service = Robolectric.buildService(ForegroundService::class.java).create().get()
        assertEquals(3839, shadowOf(service).lastForegroundNotificationId)

        pods.acl(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        waitFor { tile.label == "Disconnected" && tile.state == Tile.STATE_INACTIVE }
    }

    @Test
    fun clickConnectsDisconnectedPinnedDevice() {
        val pods = Pods().start()
        pods.acl(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        val service = listening()
        waitFor { service.qsTile.label == "Disconnected" }
        service.onClick()
        waitFor { service.qsTile.label == "Connecting" }
    }

    @Test
    fun clickDisconnectsConnectedPinnedDevice() {
        val pods = Pods().start()
        shadowOf(pods.pods).setConnected(true)
        val service = listening()
        waitFor { service.qsTile.state == Tile.STATE_ACTIVE }
        service.onClick()
        waitFor { service.qsTile.label == "Disconnecting" }
    }

    @Test
    fun clickWithBluetoothOffOpensTheApp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        newComponent()
        val service = listening()
        waitFor { service.qsTile.label != null }
        service.onClick()
        waitFor { shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    }
}
