/*
 * Applies a Compose ShaderBrush and an alpha to spanned text. updateDrawState sets the paint's
 * alpha through PaintUtils and takes its shader from a derived state, which is recomputed only
 * when size changes. Callers must set size to the text's bounds; until then the paint's shader is
 * set to null.
 */
package app.text

import android.graphics.Shader
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ShaderBrush
import textpaint.PaintUtils

class BrushSpan(
        val brush: ShaderBrush,
        private val alpha: Float
) : CharacterStyle(), UpdateAppearance {
    var size by mutableStateOf(Size.Unspecified)

    // No shader while the size is unknown or empty
    private val shaderState: State<Shader?> = derivedStateOf {
        if (size == Size.Unspecified || size.isEmpty()) null else brush.createShader(size)
    }

    override fun updateDrawState(tp: TextPaint) {
        PaintUtils.applyAlpha(tp, alpha)
        tp.shader = shaderState.value
    }
}
