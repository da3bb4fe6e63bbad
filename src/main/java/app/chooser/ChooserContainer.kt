/*
 * Lazily builds one FrameLayout, registers it with the LayerHost as a layer, and caches it until
 * that layer is closed or release() runs. The Closeable returned by addLayer is kept so that
 * release() can close it.
 */
package app.chooser

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

import bluetooth.Layer
import bluetooth.LayerHost

import java.io.Closeable

internal class ChooserContainer(
    private val context: Context,
    private val rootViewController: LayerHost,
) {

    private var container: ViewGroup? = null

    private var pendingHandle: Closeable? = null

    fun release() {
        pendingHandle?.close()
        pendingHandle = null
        container = null
    }

    fun getOrCreateContainer(): ViewGroup {
        // Repeat calls return the same view. Once the cache is cleared, a new FrameLayout is built
        // and registered as a new layer.
        container?.let { return it }
        val newContainer = FrameLayout(context)
        container = newContainer
        val handle = ContainerHandle(newContainer, this)
        pendingHandle = rootViewController.addLayer(handle)
        return newContainer
    }

    private class ContainerHandle(
        private val layout: FrameLayout,
        private val chooserContainer: ChooserContainer
    ) : Layer {

        override fun getFrame(): FrameLayout {
            return layout
        }

        override fun close() {
            // Only the cached view is dropped, so the next getOrCreateContainer call registers a
            // new layer and overwrites pendingHandle.
            chooserContainer.container = null
        }
    }
}
