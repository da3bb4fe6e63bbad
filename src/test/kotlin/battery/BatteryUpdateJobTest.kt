package battery

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.battery.scan.BatteryInfo
import com.valvivel.telriren.battery.background.BatteryUpdateJob
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatteryUpdateJobTest {
    @Test
    fun workerEndsWithFreshReading() {
        val pods = Pods().start()
        val work = OneTimeWorkRequestBuilder<BatteryUpdateJob>().build()
        val workManager = WorkManager.getInstance(pods.app).apply { enqueue(work) }
        pods.deliver(pods.advert(proximity(0x00, 0x86, 0x03)))
        await { workManager.getWorkInfoById(work.id).get()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals(0.8f, (pods.component.settingsStore.batteryInfoFlow.value?.battery as BatteryInfo).left)
    }
}
