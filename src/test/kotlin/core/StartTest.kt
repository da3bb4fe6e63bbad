package core

import android.Manifest
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.valvivel.telriren.MainActivity
import com.valvivel.telriren.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.newComponent

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchShowsChooserWithPairedDevices() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("11:22:33:44:55:66"), adapter.getRemoteDevice("66:55:44:33:22:11")))
        newComponent()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.devices_list)
        repeat(50) { if ((list.adapter?.itemCount ?: 0) < 2) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(true, (list.adapter?.itemCount ?: 0) >= 2)
    }
}
