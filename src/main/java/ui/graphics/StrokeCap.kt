package ui.graphics

/**
 * Stroke cap styles: [Butt], [Round] and [Square].
 */
@JvmInline
value class StrokeCap private constructor(private val value: Int) {
    /**
     * Only the three companion values have names. Any other wrapped integer prints "Unknown".
     */
    override fun toString(): String {
        return when (this) {
            Butt -> "Butt"
            Round -> "Round"
            Square -> "Square"
            else -> "Unknown"
        }
    }

    /**
     * The constructor is private, so only these codes (0, 1 and 2) can exist.
     */
    companion object {
        /**
         * Begin and end contours with a flat edge and no extension.
         */
        val Butt = StrokeCap(0)

        /**
         * Begin and end contours with a semi-circle extension.
         */
        val Round = StrokeCap(1)

        /**
         * Begin and end contours with a half square extension.
         */
        val Square = StrokeCap(2)
    }
}
