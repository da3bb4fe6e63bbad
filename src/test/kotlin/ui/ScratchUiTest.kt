package ui

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvivel.telriren.MainActivity
import com.valvivel.telriren.R
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import testing.newComponent

@RunWith(RobolectricTestRunner::class)
class ScratchUiTest {
    private fun View.dump(indent: String = ""): String = indent + javaClass.simpleName + " " + (if (id > 0) try { resources.getResourceEntryName(id) } catch (e: Exception) { "?" } else "") +
        " vis=$visibility ${width}x$height" + (if (this is TextView) " '$text'" else "") + "\n" +
        (if (this is ViewGroup) (0 until childCount).joinToString("") { getChildAt(it).dump("$indent  ") } else "")

    @Test
    fun debug() {
        val app = RuntimeEnvironment.getApplication()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val devices = listOf("AirPods Pro" to 0x240404, "Laptop" to 0x10C).mapIndexed { i, (n, c) ->
            adapter.getRemoteDevice("11:22:33:44:55:6$i").also {
                shadowOf(it).setName(n)
                shadowOf(it).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.java, c)))
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(devices.toSet())
        newComponent()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.devices_list)
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10)
            if (it % 20 == 0) println("ITEMS=" + list.adapter?.itemCount + " CHILDREN=" + list.childCount)
        }
        println(activity.window.decorView.dump())
    }
}
