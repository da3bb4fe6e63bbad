/*
 * Routes a TileService's callbacks into the app. onStartListening runs initApp and builds one
 * TileComponents bound to the service's qsTile. onStopListening stops that instance and drops it,
 * so clicks only reach a controller in between. Each start, stop and removal is also reported to
 * the stuck-tile detector and the user event logger.
 */
package com.valvivel.telriren.tile

import android.service.quicksettings.TileService
import com.valvivel.telriren.AppComponent
import tile.TileComponents
import tile.TileServiceIntentLauncher
import tile2.QsTileTarget

/**
 * Drives the Quick Settings tile through the service's callbacks: the tile is joined to the app
 * while the panel shows it and let go when the panel closes.
 */
class TileController(private val service: TileService) {
    private var components: TileComponents? = null

    fun onTileAdded() = AppComponent.component.userEventLogger.logTileAdded()

    fun onTileRemoved() {
        AppComponent.component.userEventLogger.logTileRemoved()
        AppComponent.component.stuckTileDetector.onStateUnavailable()
    }

    fun onClick() {
        // A click is ignored while the tile is not listening, because components is null then.
        components?.controller?.onTileClick()
    }

    fun onStartListening(initApp: () -> Unit) {
        // A second start without a stop keeps the existing components, and it skips initApp and
        // the reports.
        if (components != null) return
        // This is called before AppComponent.component is read on the next line, so keep that
        // order.
        initApp()
        val component = AppComponent.component
        components = TileComponents(
            component = component,
            view = QsTileTarget({ service.qsTile }, service),
            scope = component.threadScopes.mainScope,
            intentLauncher = TileServiceIntentLauncher(service, component.intentProvider),
        )
        component.stuckTileDetector.onStateActive()
        component.userEventLogger.logTileActive()
    }

    fun onStopListening() {
        val stopped = components ?: return
        // The field is nulled before stop(), so later clicks and repeated stops already see the
        // tile as inactive.
        components = null
        stopped.stop()
        AppComponent.component.stuckTileDetector.onStateInactive()
        AppComponent.component.userEventLogger.logTileInactive()
    }
}
