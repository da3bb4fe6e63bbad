/*
 * Mirrors the controller's two alert flows into system notifications. A non-null value posts a
 * notification under tag "bt_lvl" with a fixed id for that alert, and null cancels it. Posting
 * creates the channel on first use, attaches an open intent and a delete intent carrying the id,
 * logs the scheduling and registers a receiver for the dismissal action. The receiver turns the
 * broadcast into an event for the dispatcher the controller listens on, then unregisters itself.
 * Both collectors start in init on the main dispatcher.
 */
package app.battery.notification

import app.broadcast.BroadcastDispatcher
import app.broadcast.NotificationEventParser
import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import app.analytics.UserEventLogger
import app.bluetooth.BtDevice
import app.telriren.core.IntentFactory
import app.telriren.core.Logger
import app.telriren.core.ThreadScopes
import app.device.DeviceModel
import app.device.DeviceModelStore
import app.resources.ChannelNames
import app.resources.ResInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NotificationHelper(
    private val app: Context,
    private val userEventLogger: UserEventLogger,
    private val batteryNotificationController: BatteryNotificationController,
    private val broadcastDispatcher: BroadcastDispatcher,
    private val threadUtil: ThreadScopes,
    private val deviceModelHolder: DeviceModelStore,
    private val intentProvider: IntentFactory
) {

    private val scope = CoroutineScope(threadUtil.mainDispatcher)

    /**
     * One receiver instance is shared by both alerts. It is registered on each post, and the
     * dismissal is logged even when the intent is null.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            userEventLogger.logNotificationDismissed()
            if (intent == null) {
                return
            }
            NotificationEventParser.fromIntent(intent)?.let {
                broadcastDispatcher.dispatch(it)
            }
            // Unregistering after the first broadcast lets a later showNotification register the
            // same receiver again.
            app.unregisterReceiver(this)
        }
    }

    /**
     * The system service is looked up once, on first access.
     */
    private val notificationManagerLazy = lazy { loadNotificationManager() }
    private val notificationManager: NotificationManager?
        get() = notificationManagerLazy.value

    private fun cancelById(id: Int) {
        val notificationManager = notificationManager ?: return
        // The tag and id must match the ones given to notify, otherwise nothing is cancelled.
        notificationManager.cancel("bt_lvl", id)
    }

    /**
     * Before Android O there are no channels, so notifications count as enabled. A channel that
     * does not exist yields null importance, which also counts as enabled.
     */
    private fun isChannelEnabled(notificationManager: NotificationManager, channelId: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = notificationManager.getNotificationChannel(channelId)?.importance
            importance != NotificationManager.IMPORTANCE_NONE
        } else {
            true
        }
    }

    private fun iconForDevice(device: BtDevice): Int {
        return when (deviceModelHolder.getModel(device)) {
            DeviceModel.UNSPECIFIED -> ResInt.DEFAULT_ICON
            DeviceModel.AIRPODS_1_2 -> ResInt.AIRPODS_1_2_ICON
            DeviceModel.AIRPODS_PRO -> ResInt.AIRPODS_PRO_ICON
            DeviceModel.AIRPODS_3 -> ResInt.AIRPODS_3_ICON
        }
    }

    /**
     * An existing channel is left as it is. An unknown channel id is logged and gets no channel.
     */
    private fun ensureChannel(notificationManager: NotificationManager, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return
        if (notificationManager.getNotificationChannel(channelId) != null)
            return

        val resourceResId = when (channelId) {
            "low_battery_notifications" -> ChannelNames.LOW_BATTERY
            "discharge_notifications" -> ChannelNames.DISCHARGE
            else -> {
                Logger.log("Unknown channel: $channelId")
                return
            }
        }
        val channelName = app.getString(resourceResId)

        notificationManager.createNotificationChannel(NotificationChannel(
            channelId, channelName, NotificationManager.IMPORTANCE_LOW))
    }

    fun showNotification(id: Int, channel: String, data: NotificationData) {
        val notificationManager = notificationManager ?: return

        // On Android 13 and later, without the notification permission, nothing is posted, logged
        // or registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_DENIED
        ) {
            return
        }

        ensureChannel(notificationManager, channel)
        val notification =
            NotificationCompat.Builder(app, channel)
                .setSmallIcon(iconForDevice(data.device))
                .setContentTitle(data.subtitle)
                .setContentText(data.title)
                .setContentIntent(
                    PendingIntent.getActivity(
                        app,
                        2020,
                        intentProvider.mainIntentFromNotification(app),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
                .setDeleteIntent(
                    PendingIntent.getBroadcast(
                        app,
                        1010,
                        intentProvider.notificationDismissedIntent(app, id),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
                .build()

        notificationManager.notify("bt_lvl", id, notification)
        userEventLogger.logNotificationScheduled(
            data.title,
            notificationManager.areNotificationsEnabled(),
            isChannelEnabled(notificationManager, channel)
        )
        // The flags overload is used from O on. RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts sent from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.registerReceiver(
                receiver,
                IntentFilter("com_valvivel_telriren_NOTIFICATION_DISMISSED"),
                Context.RECEIVER_NOT_EXPORTED
            )
        }
        else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            app.registerReceiver(receiver, IntentFilter("com_valvivel_telriren_NOTIFICATION_DISMISSED"))
        }
    }

    private fun loadNotificationManager(): NotificationManager? {
        return app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private suspend fun observeLowBatteryAlert() {
        // Each state emission either posts or cancels id 2930, the id the controller treats as a
        // low battery dismissal.
        batteryNotificationController.lowBatteryAlert.collect { data ->
            if (data != null) {
                showNotification(
                    2930,
                    "low_battery_notifications",
                    data
                )
            } else {
                cancelById(2930)
            }
        }
    }

    private suspend fun observePodsDischargeAlert() {
        // Same as above, for id 3132, which the controller treats as a discharge dismissal.
        batteryNotificationController.podsDischargeAlert.collect { data ->
            if (data != null) {
                showNotification(
                    3132,
                    "discharge_notifications",
                    data
                )
            } else {
                cancelById(3132)
            }
        }
    }

    init {
        scope.launch {
            observeLowBatteryAlert()
        }
        scope.launch {
            observePodsDischargeAlert()
        }
    }
}
