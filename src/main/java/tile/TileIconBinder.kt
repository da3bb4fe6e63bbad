package tile

import app.tile.icon.TileIconController
import app.tile.icon.TileRenderer

/**
 * Puts the icon frames of [iconController] on a tile view; a phase change is drawn through the
 * fade transition of [frames].
 */
class TileIconBinder(
    private val iconController: TileIconController,
    private val frames: TileRenderer,
) {
    private val transition = frames.createFadeAnimation()

    fun attach(view: TileTarget) {
        iconController.combiner = { current, previous, fraction ->
            // Without a previous frame there is nothing to blend from.
            if (previous == null) {
                view.setIconBitmap(current.bitmap)
            } else {
                transition.setFrames(previous, current)
                transition.setProgress(fraction)
                view.setIconBitmap(transition.frame().bitmap)
            }
        }
    }

    fun animateClick() = iconController.markActivity()
}
