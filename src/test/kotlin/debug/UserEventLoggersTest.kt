package debug

import app.telriren.core.LogSettings
import com.valvivel.telriren.App
import org.junit.Assert.assertTrue
import org.junit.Test
import testing.newComponent
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UserEventLoggersTest {
    @Test
    fun userEventReachesLogcatAndTheDebugLog() {
        LogSettings.debugLog = null
        val component = newComponent(App.config.copy(debugEnv = true))
        val debugLog = component.phoneSync!!.logFlow
        // The debug log hooks up asynchronously; a line of its own, once shown, says it is ready.
        await { LogSettings.debugLog != null }
        LogSettings.debugLog!!.log("test", "ready")
        await { "test: ready" in debugLog.value }
        component.dispatcher.logTileAdded()

        assertTrue(ShadowLog.getLogsForTag("telriren").any { it.msg == "tile_added: null" })
        await { "<UserEvent>: tile_added null" in debugLog.value }
    }

    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(condition())
    }
}
