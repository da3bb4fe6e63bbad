/*
 * Pairs a WearTileScreenModel with a coroutine scope, both kept private.
 */
package wear.tile

import kotlinx.coroutines.CoroutineScope

internal class WearTileScreenHolder(
    private val wearTileScreenModel: WearTileScreenModel,
    private val scope: CoroutineScope,
)
