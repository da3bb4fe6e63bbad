/*
 * Creates and discards graphics layers for one container view, and both operations hold the same
 * lock. On API 29 and later, each layer is built from the container's unique drawing id. Below
 * that, it first tries a layer built on the container. After any failure there, it switches for
 * good to layers drawn through one helper child view, which is added to the container once and
 * then cached.
 */
package ui.graphics

import android.content.ComponentCallbacks2
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import ui.graphics.Z0_2

internal class AndroidGraphicsLayerRenderer(private val container: ViewGroup) : Z0_2 {
    private val lock = Any()
    private var cachedLayer: h0.a_2? = null
    private val callbacks: ComponentCallbacks2? = null

    /**
     * @return the unique drawing id of [view], or -1 below API 29
     */
    private fun getUniqueDrawingId(view: View): Long {
        // Below API 29 the id is always -1, and that value is passed on to the layer constructors.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            UniqueDrawingIdApi29.uniqueDrawingId(view)
        } else {
            -1
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private object UniqueDrawingIdApi29 {
        fun uniqueDrawingId(view: View): Long = view.uniqueDrawingId
    }

    private fun ensureLayerView(containerView: ViewGroup): h0.a_2 {
        // The child view is created and added only on the first call; later calls return the
        // cached one, so each renderer adds at most one such child to its container.
        return cachedLayer ?: h0.b_2(containerView.context).apply {
            containerView.addView(this)
            cachedLayer = this
        }
    }

    override fun discardLayer(layer: g0.c_2) {
        synchronized(lock) {
            layer.I()
        }
    }

    override fun createLayer(): g0.c_2 {
        synchronized(lock) {
            val uniqueDrawingId = getUniqueDrawingId(container)
            val graphicsViewLayer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                g0.D_2(uniqueDrawingId)
            } else {
                if (reusableGraphicsViewLayers) {
                    try {
                        g0.f_2(container, uniqueDrawingId)
                    } catch (e: Throwable) {
                        reusableGraphicsViewLayers = false
                        val graphicsLayerView = ensureLayerView(container)
                        g0.E_2(graphicsLayerView, uniqueDrawingId)
                    }
                } else {
                    val graphicsLayerView = ensureLayerView(container)
                    g0.E_2(graphicsLayerView, uniqueDrawingId)
                }
            }

            return g0.c_2(graphicsViewLayer, null)
        }
    }

    companion object {
        /**
         * Lives in the companion, so one failure turns off the reusable path for every renderer in
         * the process, and nothing sets it back to true.
         */
        private var reusableGraphicsViewLayers = true
    }
}
