/*
 * Grows a RectF outward on every side by a pixel count; negatives shrink it.
 */
package app.chooser2

import android.graphics.RectF

fun RectF.expandBy(pixels: Int) = expandRectBy(pixels)

private fun RectF.expandRectBy(pixels: Int) {
    left -= pixels
    top -= pixels
    right += pixels
    bottom += pixels
}
