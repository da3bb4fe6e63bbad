/*
 * Copies a Compose DrawStyle onto the TextPaint of spanned text, so the characters are drawn
 * filled or stroked. A null paint is left alone.
 */
package app.text

import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke

class PaintStyleSpan(
        private val style: DrawStyle
        ) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(tp: TextPaint?) {
        tp?.apply {
            // A Fill changes only the paint style, so stroke settings already on the paint stay as
            // they are.
            when (val drawStyle = this@PaintStyleSpan.style) {
                Fill -> {
                    style = Paint.Style.FILL
                }
                is Stroke -> {
                    style = Paint.Style.STROKE
                    // Width and miter are copied directly; join and cap go through StrokeConverter
                    // into the platform Paint enums.
                    strokeWidth = drawStyle.width
                    strokeMiter = drawStyle.miter
                    strokeJoin = StrokeConverter.toJoin(drawStyle.join)
                    strokeCap = StrokeConverter.toCap(drawStyle.cap)
                    // The stroke's path effect is not applied
                    drawStyle.pathEffect
                    // Setting null clears any path effect already on the paint.
                    pathEffect = null
                }
            }
        }
    }
}
