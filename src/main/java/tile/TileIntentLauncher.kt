package tile

import android.app.Activity
import android.content.Intent
import app.telriren.core.IntentFactory

/**
 * The activities and the foreground service a tile starts.
 */
interface TileIntentLauncher {
    fun openApp()

    fun startForegroundTile()

    fun collapseToActivity()

    fun stopTileService()
}

/**
 * A launcher for a tile shown inside an activity, which has no panel to collapse.
 */
fun TileIntentLauncher(activity: Activity, intentProvider: IntentFactory): TileIntentLauncher =
    object : TileIntentLauncher {
        override fun openApp() = activity.startActivity(intentProvider.enableBluetoothIntent())

        override fun startForegroundTile() {
            activity.startService(intentProvider.foregroundServiceIntent(activity))
        }

        override fun collapseToActivity() =
            activity.startActivity(intentProvider.mainIntent(activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        override fun stopTileService() {
            activity.stopService(intentProvider.foregroundServiceIntent(activity))
        }
    }
