package tile

import android.graphics.Bitmap

/**
 * The view a tile is drawn on: the Quick Settings tile or a plain image and text pair.
 */
interface TileTarget {
    fun setText(text1: String, text2: String?, state: TileState?)

    fun setIconBitmap(bitmap: Bitmap)

    fun setIconResource(id: Int)

    /**
     * After this call the view ignores every update.
     */
    fun stopUpdates()
}
