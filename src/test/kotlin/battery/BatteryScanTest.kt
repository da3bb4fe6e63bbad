/*
 * Follows a battery reading from a Bluetooth LE advertisement to the device row and the tile. It
 * also tests the parts on that path: the proximity-pairing decoder, the battery cache and the scan
 * controller's restart timer. The end-to-end tests start the pods fixture, hand advertisements to
 * the shadow LE scanner through deliver, and poll with await until the UI or model shows the
 * result. The restart test counts the controller's own log lines in ShadowLog.
 */
package battery

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.battery.BatteryInfoCache
import app.battery.DeviceBatteryInfo
import app.battery.ProximityPairingDecoder
import app.battery.scan.BatteryInfo
import app.storage.KeyValueStorageProvider
import app.battery.scan.Payload
import app.bluetooth.BtDevice
import app.bluetooth.DeviceCategory
import app.device.DeviceModel
import app.scan.ClientRequest
import app.scan.ScanController
import com.valvivel.telriren.App
import com.valvivel.telriren.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import testing.newComponent

@RunWith(RobolectricTestRunner::class)
class BatteryScanTest {
    @Test
    fun scannedBatteryReachesDeviceRowAndTile() {
        val pods = Pods().start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // left 80%, right 60%, case 30%; the foreign Apple message beside it is ignored
        pods.deliver(pods.advert(byteArrayOf(0x10, 0x19) + ByteArray(25)), pods.advert(proximity(0x00, 0x86, 0x03)))
        // The subtitle lists left, case and right in that order: 80%, 30% and 60%.
        await { pods.component.core.tileStateModel().state.value?.subtitle == "80%|30%|60%" }
        // Any single TextView anywhere in the window must hold all three percentages.
        await { texts(activity.window.decorView).any { "80%" in it && "60%" in it && "30%" in it } }
    }

    @Test
    fun decoderReadsProximityPairingAndRejectsOtherAdvertisements() {
        val pods = Pods()
        val decoder = ProximityPairingDecoder()
        // status bit 0x20: left pod in the low nibble (15 = unknown), and charging flag 0x1 is the left's
        val info = decoder.decode(pods.advert(proximity(0x20, 0x8F, 0x52))) as BatteryInfo
        assertEquals(listOf(null, 0.8f, 0.2f), listOf(info.left, info.right, info.case))
        assertEquals(listOf(true, false, true), listOf(info.leftCharging, info.rightCharging, info.caseCharging))
        // Three foreign advertisements are checked: the same payload under company id 0x0006, an
        // Apple message of another kind, and a proximity message cut to 20 bytes. Each gets a
        // non-null check result and no decoded reading.
        for (foreign in listOf(
            pods.advert(proximity(0x00, 0x86, 0x03), company = 0x0006),
            pods.advert(byteArrayOf(0x10, 0x19) + ByteArray(25)),
            pods.advert(proximity(0x00, 0x86, 0x03).copyOf(20)),
        )) {
            assertNotNull(decoder.checkResult(foreign))
            assertNull(decoder.decode(foreign))
        }
    }

    @Test
    fun cacheAnswersTheLatestStoredReading() {
        val pods = Pods().start()
        // The cache is given a storage of its own name, read only by this test.
        val cache = BatteryInfoCache(pods.component.core.deviceModelStore(), KeyValueStorageProvider(pods.app).getStorage("cache_test"))
        cache.update(DeviceBatteryInfo(pods.device, BatteryInfo(0.8f, 0.8f, 0.5f)))
        // Reading between the two updates checks that an answer already served does not hide a
        // later update: the case goes from 0.5f to 0.2f, and 0.2f is expected.
        cache.getBatteryInfo(pods.device)
        cache.update(DeviceBatteryInfo(pods.device, BatteryInfo(0.4f, 0.4f, 0.2f)))
        assertEquals(0.2f, (cache.getBatteryInfo(pods.device) as BatteryInfo).case)
    }

    @Test
    fun aChangedRequestForTheSameDeviceIsRestartedOnceByItsOwnTimer() {
        val scans = newComponent(App.config.copy(debugEnv = true)).core.scanController()
        val device = BtDevice("AirPods Pro", "11:22:33:44:55:66", DeviceCategory.AUDIO_VIDEO)
        fun request(details: String) = ClientRequest(device, DeviceModel.AIRPODS_PRO, "test", Payload.PowerMode.LOW_POWER, details)
        // Counts log lines under the tag "telriren" that carry this request's source and the words
        // "restarting scan".
        fun restarts() = ShadowLog.getLogsForTag("telriren").count { "source=test," in it.msg && "restarting scan" in it.msg }
        // The two requests are for the same device and differ only in their details, and they are
        // sent back to back.
        runBlocking { scans.startScan(request("first")); scans.startScan(request("second")) }
        // Sleeping a full TIMEOUT lets the request timer come due. The later settle lets any
        // second restart show up before exactly one is asserted.
        Thread.sleep(ScanController.TIMEOUT.inWholeMilliseconds)
        await { restarts() > 0 }
        settle()
        assertEquals(1, restarts())
    }

    /**
     * Collects text depth-first; views that are neither TextView nor ViewGroup add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
