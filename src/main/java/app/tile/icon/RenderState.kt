package app.tile.icon

/**
 * What the last combined icon frame was made of.
 */
data class RenderState(
    val currentLabel: String,
    val previousLabel: String?,
    val transitionFraction: Float,
) {
    fun matches(other: RenderState?): Boolean = this == other
}
