/*
 * Tests the background battery path. The WorkManager job must succeed only after a reading arrives
 * and leave it in the battery tracker. A BackgroundBatteryRequester that has been answered must
 * not stop a scan started later by another request. Both tests start the pods fixture and deliver
 * the same proximity advertisement through the shadow LE scanner.
 */
package battery

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.battery.scan.BatteryInfo
import com.valvivel.telriren.battery.background.BackgroundBatteryRequester
import com.valvivel.telriren.battery.background.BatteryState
import com.valvivel.telriren.battery.background.BatteryUpdateJob
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryUpdateJobTest {
    @Test
    fun workerEndsWithFreshReading() {
        val pods = Pods().start()
        val work = OneTimeWorkRequestBuilder<BatteryUpdateJob>().build()
        val workManager = WorkManager.getInstance(pods.app).apply { enqueue(work) }
        // Left pod at 80%, which is the value the tracker must hold once the work has succeeded.
        pods.deliver(pods.advert(proximity(0x00, 0x86, 0x03)))
        await { workManager.getWorkInfoById(work.id).get()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals(0.8f, (pods.component.batteryInfoTracker.batteryInfoFlow.value?.battery as BatteryInfo).left)
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun answeredRequestDropsItsTimeoutSoALaterScanRuns() {
        val pods = Pods().start()
        val c = pods.component
        fun requester() = BackgroundBatteryRequester(c.batteryInfoTracker, c.threadScopes, c.core.scanController(),
            c.core.deviceModelStore(), c.pinnedDeviceProvider, c.core.deviceStateController())
        // Runs on GlobalScope so the test can deliver the advertisement while the request waits;
        // its 1 s timeout is what the second half outlasts.
        val first = GlobalScope.async { requester().requestWithTimeout(1_000) }
        pods.deliver(pods.advert(proximity(0x00, 0x86, 0x03)))
        assertTrue(runBlocking { first.await() } is BatteryState.BatteryStateAvailable)
        GlobalScope.launch { requester().requestWithTimeout(60_000) }
        val scanner = shadowOf(pods.adapter.bluetoothLeScanner)
        await { scanner.scanCallbacks.isNotEmpty() }
        // 1.5 s is past the first request's 1 s timeout, so a still-registered scan callback shows
        // that the answered request's timeout did not end the 60 s request's scan.
        settle(1_500)
        assertTrue(scanner.scanCallbacks.isNotEmpty())
    }
}
