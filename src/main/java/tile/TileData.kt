package tile

/**
 * One display model of the tile: label, optional subtitle, state and icon resource.
 */
data class TileData(
    val title: String,
    val subtitle: String?,
    val tileViewState: TileState,
    val icon: Int,
)
