/*
 * Implements GraphicsCanvas on top of the android.graphics.Canvas held in the mutable canvas
 * field. CanvasFactory's create and wrap functions replace that field after construction. Most
 * calls go straight to the platform canvas. Path arguments must be AndroidPath, and Long arguments
 * pack two 32-bit values that are split apart before the call. Clip operations become a Region.Op
 * through toRegionOp.
 */
package ui.graphics

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Region
import ui.graphics.O_2
import ui.graphics.P_2
import ui.graphics.h1_2
import ui.graphics.l0_2
import ui.graphics.p0_2

class AndroidCanvasWrapper : GraphicsCanvas {
    /**
     * Starts as the single canvas shared by CanvasFactory, so a wrapper whose field is never
     * replaced draws into that shared instance.
     */
    var canvas: Canvas = CanvasFactory.getSharedCanvas()

    /**
     * Allocated together on the first drawImageRect call and reused by every later call instead of
     * being allocated per draw.
     */
    private var dstRect: Rect? = null
    private var srcRect: Rect? = null

    override fun clipPath(path: Path, operation: Int) {
        // Only AndroidPath is accepted; any other Path implementation throws
        // UnsupportedOperationException.
        if (path !is AndroidPath) {
            throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
        }

        canvas.clipPath(path.j(), toRegionOp(operation))
    }

    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float, operation: Int) {
        canvas.clipRect(left, top, right, bottom, toRegionOp(operation))
    }

    override fun translate(dx: Float, dy: Float) {
        canvas.translate(dx, dy)
    }

    /**
     * For x = 1f and y = 2f, center is (0x3F800000L shl 32) or 0x40000000L. Shifting right by 32
     * gives 0x3F800000, which reads back as 1.0f, and masking gives 0x40000000, which reads back
     * as 2.0f.
     */
    override fun drawCircle(center: Long, radius: Float, paint: Paint) {
        // center packs the x bits into the high and the y bits into the low 32 bits
        canvas.drawCircle(
            Float.fromBits((center shr 32).toInt()),
            Float.fromBits((center and 0xffffffffL).toInt()),
            radius,
            paint.k()
        )
    }

    override fun scale(sx: Float, sy: Float) {
        canvas.scale(sx, sy)
    }

    override fun drawImageRect(
        image: ImageBitmap,
        srcOffset: Long,
        srcSize: Long,
        dstOffset: Long,
        dstSize: Long,
        paint: Paint
    ) {
        // Both rects are created in the same branch, so testing srcRect alone also guarantees
        // dstRect is non-null for the !! uses below.
        if (srcRect == null) {
            srcRect = Rect()
            dstRect = Rect()
        }

        val srcBitmap = O_2.b(image)
        // sizes pack the width into the high and the height into the low 32 bits
        srcRect!!.left = O0.n_2.i(srcOffset)
        srcRect!!.top = O0.n_2.j(srcOffset)
        // A size of width 100 and height 50 packs as (100L shl 32) or 50L, so right becomes left
        // plus 100 and bottom becomes top plus 50.
        srcRect!!.right = O0.n_2.i(srcOffset) + (srcSize shr 32).toInt()
        srcRect!!.bottom = O0.n_2.j(srcOffset) + (srcSize and 0xffffffffL).toInt()

        // The destination rect is filled the same way from dstOffset and dstSize, so the bitmap is
        // scaled whenever the two sizes differ.
        dstRect!!.left = O0.n_2.i(dstOffset)
        dstRect!!.top = O0.n_2.j(dstOffset)
        dstRect!!.right = O0.n_2.i(dstOffset) + (dstSize shr 32).toInt()
        dstRect!!.bottom = O0.n_2.j(dstOffset) + (dstSize and 0xffffffffL).toInt()

        canvas.drawBitmap(srcBitmap, srcRect!!, dstRect!!, paint.k())
    }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        canvas.drawRect(left, top, right, bottom, paint.k())
    }

    override fun save() {
        canvas.save()
    }

    override fun enableZ() {
        l0_2.a.a(canvas, false)
    }

    override fun concat(values: FloatArray) {
        if (!h1_2.a(values)) {
            val matrix = Matrix()
            P_2.a(matrix, values)
            canvas.concat(matrix)
        }
    }

    override fun drawPath(path: Path, paint: Paint) {
        // Same rule as clipPath: any Path that is not AndroidPath throws
        // UnsupportedOperationException.
        if (path !is AndroidPath) {
            throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
        }

        canvas.drawPath(path.j(), paint.k())
    }

    override fun drawRoundRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        radiusX: Float,
        radiusY: Float,
        paint: Paint
    ) {
        canvas.drawRoundRect(left, top, right, bottom, radiusX, radiusY, paint.k())
    }

    /**
     * Each restore must match an earlier save; a platform Canvas throws when restore is called
     * more times than save.
     */
    override fun restore() {
        canvas.restore()
    }

    /**
     * Makes the same call as enableZ, passing true where enableZ passes false.
     */
    override fun disableZ() {
        l0_2.a.a(canvas, true)
    }

    /**
     * Returns DIFFERENCE only when p0_2.d matches operation against p0_2.a.a(). Every other value,
     * unknown ones included, falls back to INTERSECT.
     */
    fun toRegionOp(operation: Int): Region.Op {
        return if (p0_2.d(operation, p0_2.a.a())) {
            Region.Op.DIFFERENCE
        } else {
            Region.Op.INTERSECT
        }
    }
}
