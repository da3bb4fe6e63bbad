/*
 * Makes a FrameLayout the activity's entire content and stacks overlay layers on top of it. Layers
 * are tracked in insertion order. Replacing the content through inflateContent or setContentView
 * first closes every layer that is still registered and then clears all views from the container.
 * The Closeable returned by addLayer only detaches its layer and does not close it.
 */
package bluetooth

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import java.io.Closeable
import java.util.LinkedList
import java.util.Queue

class LayerHost(private val activity: Activity) {
    private val container: FrameLayout = FrameLayout(activity)
    private val layers: Queue<Layer> = LinkedList()
    init {
        // Clearing this flag keeps the container from being drawn under the status bar.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        activity.setContentView(container)
    }

    private fun closeAll() {
        while (!layers.isEmpty()) {
            // Each layer is removed before it is closed, so the loop finishes even if close calls
            // back into the layer's own Closeable.
            layers.poll()?.close()
        }
    }

    fun addLayer(closeableLayer: Layer): Closeable {
        layers.add(closeableLayer)
        container.addView(closeableLayer.getFrame())
        // Calling it twice does no harm, because removing an absent layer or view does nothing.
        return Closeable {
            layers.remove(closeableLayer)
            container.removeView(closeableLayer.getFrame())
        }
    }

    fun inflateContent(layoutRes: Int): View {
        closeAll()
        // As in setContentView, the layers' views and any earlier content leave the container.
        container.removeAllViews()
        // Inflated without attaching, so inflate returns the layout's own root, not the container.
        val view = LayoutInflater.from(activity).inflate(layoutRes, container, false)
        container.addView(view)
        return view
    }

    fun setContentView(view: View) {
        closeAll()
        container.removeAllViews()
        container.addView(view)
    }

    fun getContainer(): FrameLayout {
        return container
    }
}
