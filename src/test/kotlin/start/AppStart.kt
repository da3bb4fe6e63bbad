/*
 * Boots the app in Robolectric and renders its first screen to an image. Shadows fix permissions
 * and bonded devices first, and an optional system property swaps the Environment. The resumed
 * activity's decor view is then printed as text, laid out at a fixed size and drawn into a bitmap.
 */
package start

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.environment.Environment
import app.environment.FormFactor
import app.telriren.core.DefaultIntents
import com.valvivel.telriren.AppComponent
import com.valvivel.telriren.MainActivity
import mocks.Mocks
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start (README): runs the app in Robolectric with two paired devices, the Application
 * from the manifest and MainActivity created and resumed, prints the screen's texts and writes
 * target/screen.png. `-Dtelriren.env=debug|mocks` installs another Environment before the component
 * is built. Run by README's start command only (surefire excludes it from the test run).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Permissions and the adapter state are set before the activity is built, so the first
        // screen reads them when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter.also { shadowOf(it).setEnabled(true) }
        shadowOf(adapter).setBondedDevices(setOf(
            shadowDevice(adapter, "AirPods Pro", "11:22:33:44:55:66"),
            shadowDevice(adapter, "Speaker", "66:55:44:33:22:11"),
        ))
        // Any other value, or no property at all, installs nothing here.
        when (System.getProperty("telriren.env")) {
            "debug" -> install(app, debug = true, mocks = Mocks(false, false, false))
            "mocks" -> install(app, debug = false, mocks = Mocks(true, true, true))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work that startup posted to the main thread before the texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        printTexts(root)
        // Measured and laid out at exactly 1080 by 1920 pixels to match the bitmap, so the draw
        // fills the whole image.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screen.png")
        // PNG is lossless, so the quality value has no effect. The relative path resolves against
        // the working directory, and opening the stream fails if target does not exist.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${out.absolutePath}")
    }

    private fun install(app: Application, debug: Boolean, mocks: Mocks) {
        // The debug flag fills both of the first two Environment parameters, and every other value
        // is fixed here.
        AppComponent.install(app, Environment(debug, debug, true, FormFactor.PHONE, Build.VERSION.SDK_INT, mocks,
            false, "com.valvivel.telriren.files", false), DefaultIntents)
    }

    private fun shadowDevice(adapter: BluetoothAdapter, name: String, address: String) =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so only text that
        // could be on screen is printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
