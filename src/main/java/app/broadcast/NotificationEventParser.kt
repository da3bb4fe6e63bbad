package app.broadcast

import android.content.Intent

/**
 * Reads the intent that IntentFactory.notificationDismissedIntent builds.
 */
object NotificationEventParser {
    const val ACTION_DISMISSED = "com_valvivel_telriren_NOTIFICATION_DISMISSED"

    /**
     * Null for an intent that is no notification event; Other when the dismissal carries no id.
     */
    fun fromIntent(intent: Intent): NotificationEvent? {
        if (intent.action != ACTION_DISMISSED) return null
        if (!intent.hasExtra("notification_id")) return NotificationEvent.Other
        return NotificationEvent.Dismissed(intent.getIntExtra("notification_id", 0))
    }
}
