/*
 * Builds AndroidCanvasWrapper instances, either around a new Canvas made from O_2.b(image) or
 * around an existing Canvas, and unwraps them again. unwrapCanvas throws ClassCastException for
 * any other GraphicsCanvas. The single shared canvas is only the starting value of each wrapper's
 * field.
 */
package ui.graphics

import android.graphics.Canvas
import ui.graphics.O_2

object CanvasFactory {
    private val sharedCanvas = android.graphics.Canvas()

    fun createCanvas(image: ImageBitmap): GraphicsCanvas {
        return AndroidCanvasWrapper()
            .apply { this.canvas = Canvas(O_2.b(image)) }
    }

    fun wrapCanvas(canvas: android.graphics.Canvas): GraphicsCanvas {
        return AndroidCanvasWrapper()
            .apply { this.canvas = canvas }
    }

    fun getSharedCanvas(): Canvas {
        return sharedCanvas
    }

    fun unwrapCanvas(canvas: GraphicsCanvas): Canvas {
        return (canvas as AndroidCanvasWrapper).canvas
    }
}
