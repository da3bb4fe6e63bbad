/*
 * Shows tile updates in an ordinary image view and text view, posting each change to the lifecycle
 * scope of the views' owner.
 */
package tile2

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tile.TileTarget
import tile.TileState

internal class ImageTextTarget(
    private val imageView: ImageView,
    private val textView: TextView
) : TileTarget {
    /**
     * The cast throws at construction unless the image view's context is a LifecycleOwner.
     */
    private val lifecycleScope = (imageView.context as LifecycleOwner).lifecycleScope

    /**
     * Launched work runs on the main thread and is dropped once that lifecycle is destroyed.
     */
    private fun runOnMain(action: () -> Unit) {
        lifecycleScope.launch {
            action()
        }
    }

    /**
     * A null text2 is left out. state is ignored.
     */
    override fun setText(text1: String, text2: String?, state: TileState?) =
        runOnMain { textView.text = listOfNotNull(text1, text2).joinToString("\n") }

    override fun setIconBitmap(bitmap: Bitmap) =
        runOnMain { imageView.setImageBitmap(bitmap) }

    override fun stopUpdates() {}

    override fun setIconResource(id: Int) =
        runOnMain { imageView.setImageResource(id) }
}
