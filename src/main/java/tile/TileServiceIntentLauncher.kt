/*
 * Implements TileIntentLauncher on top of a TileService, building each intent with IntentFactory.
 * Activity intents get FLAG_ACTIVITY_NEW_TASK because they are started from a service. The
 * enable-Bluetooth request uses startActivityFromTile, while the main activity uses
 * startActivityAndCollapse. The foreground service starts with startForegroundService on API 26
 * and later, otherwise with startService, and is stopped with an equal intent.
 */
package tile

import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService
import app.telriren.core.IntentFactory
import app.telriren.core.startActivityFromTile

class TileServiceIntentLauncher(
    private val tileService: TileService,
    private val intentProvider: IntentFactory,
) : TileIntentLauncher {
    override fun requestBluetoothEnable() {
        val intent = intentProvider.enableBluetoothIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        tileService.startActivityFromTile(intent)
    }

    override fun startForegroundService() {
        val intent = intentProvider.foregroundServiceIntent(tileService)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tileService.startForegroundService(intent)
        } else {
            tileService.startService(intent)
        }
    }

    override fun openMainActivity() {
        val intent = intentProvider.mainIntent(tileService.applicationContext).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        tileService.startActivityAndCollapse(intent)
    }

    override fun stopForegroundService() {
        tileService.stopService(intentProvider.foregroundServiceIntent(tileService))
    }
}
