package app.tile.icon

import android.graphics.Bitmap

/**
 * A rendered tile icon frame and a label telling what it shows.
 */
class LabeledBitmap(val label: String, val bitmap: Bitmap)
