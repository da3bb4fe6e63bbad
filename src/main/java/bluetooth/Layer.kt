package bluetooth

import android.widget.FrameLayout
import java.io.Closeable

/**
 * A view LayerHost shows over its content; closed when the host clears its layers.
 */
interface Layer : Closeable {
    fun getFrame(): FrameLayout
}
