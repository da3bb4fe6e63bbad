/*
 * Presents a platform Bitmap as an ImageBitmap and reads its size fresh from the bitmap each time;
 * pixelFormat throws NullPointerException when the bitmap's config is null.
 */
package ui.graphics

import android.graphics.Bitmap
import ui.graphics.O_2

class AndroidImageBitmap(
    val bitmap: Bitmap
) : ImageBitmap {

    override val height: Int
        get() = bitmap.height

    override val width: Int
        get() = bitmap.width

    override val pixelFormat: Int
        get() = O_2.d(
            bitmap.config!!
        )

    override fun prepareToDraw(): Unit = bitmap.prepareToDraw()
}
