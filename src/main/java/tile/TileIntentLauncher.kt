package tile

import android.app.Activity
import android.content.Intent
import app.telriren.core.IntentFactory

/**
 * The activities and the foreground service a tile starts.
 */
interface TileIntentLauncher {
    fun requestBluetoothEnable()

    fun startForegroundService()

    fun openMainActivity()

    fun stopForegroundService()
}

/**
 * A launcher for a tile shown inside an activity, which has no panel to collapse.
 */
fun TileIntentLauncher(activity: Activity, intentProvider: IntentFactory): TileIntentLauncher =
    object : TileIntentLauncher {
        override fun requestBluetoothEnable() = activity.startActivity(intentProvider.enableBluetoothIntent())

        override fun startForegroundService() {
            activity.startService(intentProvider.foregroundServiceIntent(activity))
        }

        override fun openMainActivity() =
            activity.startActivity(intentProvider.mainIntent(activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        override fun stopForegroundService() {
            activity.stopService(intentProvider.foregroundServiceIntent(activity))
        }
    }
