package app.tile.icon

import tile.TileState

/**
 * The inputs of the icon phase: tile state, the click activity flag, whether a battery snapshot
 * exists and when it was taken, and the time of the last start.
 */
data class IconPhaseInput(
    val tileViewState: TileState,
    val hasActivity: Boolean,
    val hasSnapshot: Boolean,
    val timestamp: Long,
    val time: Long,
)
