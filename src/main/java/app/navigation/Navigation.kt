package app.navigation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import tiles.TileAction

/**
 * Carries requests to show a screen to the activity, which collects [tileActions] while it lives.
 */
class Navigation {
    private val actions = MutableSharedFlow<TileAction>()
    val tileActions: Flow<TileAction> = actions

    suspend fun navigate(action: TileAction) {
        actions.emit(action)
    }
}
