package ui.graphics

/**
 * Stroke join styles: [Miter], [Round] and [Bevel].
 */
@JvmInline
value class StrokeJoin private constructor(private val value: Int) {
    /**
     * Anything other than the three named constants prints "Unknown".
     */
    override fun toString(): String {
        return when (this) {
            Miter -> "Miter"
            Round -> "Round"
            Bevel -> "Bevel"
            else -> "Unknown"
        }
    }

    /**
     * The constructor is private, so only codes 0 to 2 are ever created.
     */
    companion object {
        /**
         * Connects path segments with a sharp join.
         */
        val Miter = StrokeJoin(0)

        /**
         * Connects path segments with a round join.
         */
        val Round = StrokeJoin(1)

        /**
         * Connects path segments with a flat bevel join.
         */
        val Bevel = StrokeJoin(2)
    }
}
