/*
 * Quick Settings tile service that hands each tile lifecycle callback to a TileController built
 * with this service. When listening starts, it passes a callback that installs App with this
 * service's application.
 */
package com.valvivel.telriren.tile

import android.service.quicksettings.TileService
import com.valvivel.telriren.App

class HeadsetTileService : TileService() {
    private val tileController = TileController(this)

    override fun onTileAdded() = tileController.onTileAdded()
    override fun onTileRemoved() = tileController.onTileRemoved()
    override fun onClick() = tileController.onClick()
    override fun onStartListening() = tileController.onStartListening { initApp(this) }
    override fun onStopListening() = tileController.onStopListening()

    private fun initApp(tileService: TileService) {
        App.install(app = tileService.application)
    }
}
