package ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvivel.telriren.R
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScratchUiTest {
    private fun View.dump(indent: String = ""): String = indent + javaClass.simpleName + " " + (if (id > 0) resources.getResourceEntryName(id) else "") +
        " vis=$visibility ${width}x$height" + (if (this is TextView) " '$text'" else "") + "\n" +
        (if (this is ViewGroup) (0 until childCount).joinToString("") { getChildAt(it).dump("$indent  ") } else "")

    @Test
    fun debug() {
        val t = ChooserTest()
        val m = ChooserTest::class.java.getDeclaredMethod("launch", Array<android.bluetooth.BluetoothDevice>::class.java, List::class.java, Boolean::class.java, Function1::class.java)
        m.isAccessible = true
        val f1 = ChooserTest::class.java.getDeclaredField("airPods").apply { isAccessible = true }
        val f2 = ChooserTest::class.java.getDeclaredField("laptop").apply { isAccessible = true }
        val activity = m.invoke(t, arrayOf(f1.get(t), f2.get(t)), listOf(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN), true, { _: Any -> Unit }) as android.app.Activity
        repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(10) }
        val list = activity.findViewById<RecyclerView>(R.id.devices_list)
        println("ITEMS=" + list.adapter?.itemCount + " CHILDREN=" + list.childCount)
        println(activity.window.decorView.dump())
    }
}
