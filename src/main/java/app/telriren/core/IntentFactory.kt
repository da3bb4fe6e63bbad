package app.telriren.core

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.bluetooth.BtDevice
import com.valvivel.telriren.tile.foreground.ForegroundService

/**
 * Declares the intents the app launches. Defaults cover the system Bluetooth screens, the
 * foreground service, the store listing and the dismissal broadcast. Implementers supply the
 * app-specific main, about, device and notification intents.
 */
interface IntentFactory {
    fun enableBluetoothIntent(): Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    /**
     * May return null when no screen exists for the device, as DefaultIntents does for every
     * device.
     */
    fun deviceIntent(context: Context, device: BtDevice): Intent?
    fun bluetoothSettingsIntent(): Intent = Intent()
        .setAction(Settings.ACTION_BLUETOOTH_SETTINGS)
    fun isFromNotification(intent: Intent?): Boolean
    fun aboutIntent(context: Context): Intent
    fun foregroundServiceIntent(context: Context): Intent = Intent(context, ForegroundService::class.java)
    fun mainIntentFromNotification(context: Context): Intent
    fun mainIntent(context: Context): Intent
    fun playStoreIntent(): Intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/details?id=com.valvivel.telriren")
    )
    /**
     * Puts the id in the "notification_id" extra, so a receiver of this action can tell which
     * notification was dismissed.
     */
    fun notificationDismissedIntent(context: Context, notificationId: Int): Intent {
        return Intent("com_valvivel_telriren_NOTIFICATION_DISMISSED")
            .putExtra("notification_id", notificationId)
    }
}
