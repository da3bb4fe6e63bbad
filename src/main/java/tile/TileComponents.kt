package tile

import app.tile.icon.TileIconController
import app.tile.icon.TileRenderer
import com.valvivel.telriren.AppComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.plus

/**
 * Joins one tile view to the app: the state model, the click controller and the icon animation.
 * Work runs in a child of [scope], so [stop] ends it without ending the caller's scope.
 */
class TileComponents(
    component: AppComponent,
    private val view: TileTarget,
    scope: CoroutineScope,
    private val intentLauncher: TileIntentLauncher,
) {
    private val job = SupervisorJob(scope.coroutineContext[Job])
    private val tileScope = scope + job
    private val tileModel = component.tileStateModel
    private val batteryData = component.fusedBatteryProvider.state
    private val frames = TileRenderer(tileModel.state, component.appContext.resources, batteryData)

    val controller = TileController(
        controller = component.controller,
        scope = tileScope,
        tileView = view,
        tileModel = tileModel,
        intentLauncher = intentLauncher,
        logger = component.userEventLogger,
        threadUtil = component.threadScopes,
        animatedRenderer = TileIconBinder(
            TileIconController(tileScope, component.threadScopes, frames, batteryData, tileModel.state),
            frames,
        ),
        permissionController = component.permissionController,
    )

    init {
        // The foreground service keeps the process alive while the tile is shown.
        intentLauncher.startForegroundService()
    }

    fun stop() {
        view.stopUpdates()
        intentLauncher.stopForegroundService()
        job.cancel()
    }
}
