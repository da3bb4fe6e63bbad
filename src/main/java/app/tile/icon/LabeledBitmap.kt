package app.tile.icon

import android.graphics.Bitmap

/**
 * A rendered tile icon frame and an id telling what it shows.
 */
class LabeledBitmap(val id: String, val bitmap: Bitmap)
