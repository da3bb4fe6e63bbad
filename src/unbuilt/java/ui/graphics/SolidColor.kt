package ui.graphics

/**
 * Brush that paints a single solid color.
 *
 * @param value The single color to apply to fragments within the shader area.
 * @constructor Creates a new [SolidColor] with the specified [value].
 */
class SolidColor(val value: Color) : Brush() {

    /**
     * The paint's alpha is reset to 1, so the requested alpha is carried only by the color.
     * Example: color alpha 0.5 drawn at 0.4 gives 0.2.
     */
    override fun applyTo(size: Long, p: Paint, alpha: Float) {
        p.alpha = 1.0f
        val targetColor = if (alpha == 1.0f) {
            value
        } else {
            value.copy(alpha = value.alpha * alpha)
        }
        p.color = targetColor
        // Any leftover shader would otherwise paint over this color.
        if (p.shader != null) {
            p.shader = null
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SolidColor) return false

        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun toString(): String {
        return "SolidColor(value=$value)"
    }
}
