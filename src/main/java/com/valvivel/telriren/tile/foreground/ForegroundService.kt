/*
 * Service that, when created, makes sure a low-importance notification channel exists and then
 * promotes itself to the foreground. Its notification opens the main intent supplied by the app
 * component when tapped. The notification manager is looked up lazily on first use. onBind returns
 * null, so clients cannot bind to it.
 */
package com.valvivel.telriren.tile.foreground

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.valvivel.telriren.AppComponent
import com.valvivel.telriren.R

internal class ForegroundService : Service() {
    /**
     * Deferred with lazy, so getSystemService runs at the first access in onCreate rather than
     * during construction, when the service has no base context yet.
     */
    private val notificationManagerLazy = lazy { fetchNotificationManager(this) }
    private val notificationManager
        get() = notificationManagerLazy.value

    private fun buildNotification(): Notification {
        val intentProvider = AppComponent.component.intentProvider

        // The channel id must match the one created in createNotificationChannel.
        // FLAG_UPDATE_CURRENT makes a later PendingIntent with the same request code and intent
        // replace this one's extras. FLAG_IMMUTABLE sets the mutability flag that API 31 and later
        // require.
        return NotificationCompat.Builder(this, "tile_foreground_notifications")
            .setSmallIcon(R.drawable.headset)
            .setContentTitle(getString(R.string.tileTitle))
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    2020,
                    intentProvider.mainIntent(this),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setContentText(getString(R.string.tileText))
            .build()
    }

    private fun fetchNotificationManager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun createNotificationChannel(notificationManager: NotificationManager) {
        // Skips creation below API 26, where channels do not exist. Also skips when the channel
        // already exists, so repeated onCreate calls never recreate it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            notificationManager.getNotificationChannel("tile_foreground_notifications") != null
        ) return

        // IMPORTANCE_LOW lets notifications on this channel show without sound.
        val notificationChannel = NotificationChannel(
            "tile_foreground_notifications",
            getString(R.string.channelName),
            NotificationManager.IMPORTANCE_LOW
        )

        notificationManager.createNotificationChannel(notificationChannel)
    }

    override fun onCreate() {
        super.onCreate()
        // The channel is created before startForeground so that, on API 26 and later, the
        // notification points at a channel that already exists.
        notificationManager?.let(::createNotificationChannel)
        // startForeground needs a non-zero id; the notification keeps this id for the whole time
        // the service runs in the foreground.
        startForeground(3839, buildNotification())
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
