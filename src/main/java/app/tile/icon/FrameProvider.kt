package app.tile.icon

/**
 * Draws one tile icon frame on each call.
 */
interface FrameProvider {
    fun frame(): LabeledBitmap
}

/**
 * A frame provider whose picture follows a progress value from 0 to 1.
 */
interface ProgressFrameProvider : FrameProvider {
    fun setProgress(p: Float)
}
