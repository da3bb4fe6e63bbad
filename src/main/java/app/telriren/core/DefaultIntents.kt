/*
 * Supplies this app's IntentFactory choices: the main and about screens, no per-device screen, and
 * a notification marker extra.
 */
package app.telriren.core

import android.content.Context
import android.content.Intent
import app.bluetooth.BtDevice
import com.valvivel.telriren.AboutActivity
import com.valvivel.telriren.MainActivity

object DefaultIntents: IntentFactory {
    override fun deviceIntent(context: Context, device: BtDevice): Intent? = null

    /**
     * True only when the "from_notification" extra, which mainIntentFromNotification sets, is
     * present and true; a null intent or a missing extra gives false.
     */
    override fun isFromNotification(intent: Intent?): Boolean {
        if (intent == null) {
            return false
        }
        return intent.getBooleanExtra("from_notification", false)
    }

    override fun aboutIntent(context: Context) = Intent(context, AboutActivity::class.java)

    override fun mainIntentFromNotification(context: Context) = mainIntent(context)
        .putExtra("from_notification", true)

    override fun mainIntent(context: Context) = Intent(context, MainActivity::class.java)
}
