package app.tile.icon

/**
 * Blends a source frame into a destination frame as progress runs from 0 to 1.
 */
interface Transition : ProgressFrameProvider {
    fun setFrames(src: LabeledBitmap, dst: LabeledBitmap)
}
