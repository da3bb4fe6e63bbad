package battery

import app.battery.FastUpdateReason
import app.battery.ProximityPairingDecoder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ScratchDebugTest {
    @Test
    fun debug() {
        ShadowLog.stream = System.out
        val pods = Pods().start()
        pods.component.core.batteryInfoTracker().addFastUpdateReason(FastUpdateReason.ACTIVITY)
        val ad = pods.advert(proximity(0x00, 0x88, 2))
        println("check: " + ProximityPairingDecoder().checkResult(ad) + " decode " + ProximityPairingDecoder().decode(ad))
        pods.deliver(ad)
        repeat(20) {
            settle(100)
            println("tracker=" + pods.component.core.batteryInfoTracker().batteryInfoFlow.value + " err=" + pods.component.core.batteryInfoTracker().scanResultFlow.value +
                " fused=" + pods.component.core.fusedBatteryProvider().state.value + " enabled=" + pods.component.core.batteryInfoTracker().trackingEnabledFlow.value)
        }
    }
}
