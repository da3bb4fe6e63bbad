/*
 * Checks the battery notifications end to end under Robolectric. A low case level posts on the
 * low-battery channel, and a discharge spread over two stored sessions posts on the discharge
 * channel. Neither is posted again once the user has dismissed it, even across a restart. Each
 * test first grants or denies POST_NOTIFICATIONS, then starts the pods fixture, then feeds a scan
 * or stored history. Notifications are then read back from the shadow NotificationManager by tag
 * and id.
 */
package battery

import android.Manifest
import android.app.NotificationManager
import app.battery.FastUpdateReason
import app.battery.scan.BatteryInfo
import app.battery.scan.BatteryUpdate
import app.bluetooth.BtDevice
import app.bluetooth.DeviceCategory
import app.device.ConnectionDetails
import app.device.ConnectionState
import app.device.DeviceModel
import app.storage.KeyValueStorageProvider
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scan.history.ScanResult

@RunWith(RobolectricTestRunner::class)
class BatteryNotificationTest {
    private val pods = Pods()
    /**
     * A getter, so every read asks the shadow NotificationManager for its current contents.
     */
    private val notifications get() = shadowOf(pods.app.getSystemService(NotificationManager::class.java))

    /**
     * Every lookup uses the tag "bt_lvl"; a notification under another tag or id reads as null.
     */
    private fun posted(id: Int) = notifications.getNotification("bt_lvl", id)

    /** The resumed app scans; the pods report 80% each and this case level. */
    private fun scanCase(level: Int) {
        // The ACTIVITY fast-update reason stands for the resumed app, which is what makes the app
        // scan; deliver then waits for that scan's callback.
        pods.component.core.batteryInfoTracker().addFastUpdateReason(FastUpdateReason.ACTIVITY)
        pods.deliver(pods.advert(proximity(0x00, 0x88, level)))
        // Waits on the fused reading, not on delivery, so the level has passed through the fused
        // battery provider; scanCase(2) returns once the fused case reads 0.2f.
        await { pods.fusedCase() == level / 10f }
    }

    @Test
    fun lowCaseBatteryPostsAndItsDismissalHoldsItBack() {
        shadowOf(pods.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pods.start()
        scanCase(2)
        // Posting does not happen at once after the fused update, so it is polled.
        await { posted(2930) != null }
        assertEquals("low_battery_notifications", posted(2930).channelId)
        // Sending the delete intent is what the system does when the user swipes the notification
        // away; the app has to cancel it and remember the dismissal.
        posted(2930).deleteIntent.send()
        await { posted(2930) == null }
        // After the dismissal an even lower case level, 0.1f, still posts nothing; an absence
        // cannot be awaited, so settle gives background work time first.
        scanCase(1)
        settle()
        assertNull(posted(2930))
    }

    @Test
    fun dischargeOverTwoSessionsPostsAndItsDismissalOutlivesARestart() {
        shadowOf(pods.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Entries are timed in minutes before now; scan(290, 0.8f) is a reading 290 minutes old
        // with both pods at 0.8 and no case level.
        val now = System.currentTimeMillis()
        val minutes = 60_000L
        val device = BtDevice("AirPods Pro", pods.pods.address, DeviceCategory.UNCATEGORIZED)
        fun scan(ago: Long, level: Float) = ScanResult(device, DeviceModel.AIRPODS_PRO, now - ago * minutes, 0,
            listOf(BatteryUpdate.Success(BatteryInfo(level, level, null, updatedAt = now - ago * minutes))))
        val storage = KeyValueStorageProvider(pods.app)
        // the last session 5 hours ago, the current one since 30 minutes; the pods only drained
        storage.getStorage("scans_history").putAll(mapOf(device.address to Json.encodeToString(
            ListSerializer(ScanResult.serializer()), listOf(scan(290, 0.8f), scan(240, 0.6f), scan(20, 0.5f)))))
        storage.getStorage("connect_history").putAll(mapOf(device.address to Json.encodeToString(
            ListSerializer(ConnectionDetails.serializer()),
            listOf(300L to ConnectionState.CONNECTED, 230L to ConnectionState.DISCONNECTED, 30L to ConnectionState.CONNECTED)
                .map { (ago, state) -> ConnectionDetails(device, state, now - ago * minutes) })))
        pods.start()
        await { posted(3132) != null }
        assertEquals("discharge_notifications", posted(3132).channelId)
        posted(3132).deleteIntent.send()
        await { posted(3132) == null }
        // A second start builds a fresh component on the same storage, so the dismissal has to be
        // read back from what was stored.
        pods.start()
        // The longer wait gives the rebuilt component time to reach the point where it would post.
        settle(1500)
        assertNull(posted(3132))
    }

    @Test
    fun nothingPostedWhenTheCaseIsFine() {
        shadowOf(pods.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pods.start()
        // A case at 0.8f must leave the manager empty, not merely without id 2930.
        scanCase(8)
        settle()
        assertEquals(0, notifications.size())
    }

    @Test
    fun nothingPostedWithoutPermission() {
        // With the permission denied, the same 0.2f case level that posts in the first test posts
        // nothing.
        shadowOf(pods.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pods.start()
        scanCase(2)
        settle()
        assertEquals(0, notifications.size())
    }
}
