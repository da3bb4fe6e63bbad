package wear.tile

import wear.main.MainUiState.WearTileViewModel

/** What the wear tile shows: nothing, or the pinned device's model. */
sealed interface TileScreenState

object TileScreenEmpty : TileScreenState

data class TileScreenReady(val model: WearTileViewModel) : TileScreenState
