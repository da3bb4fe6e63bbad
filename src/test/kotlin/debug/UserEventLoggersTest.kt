/*
 * Checks where user events go under the debug environment: logcat under the "telriren" tag and the
 * debug log's text flow. It also checks that the filter boxes switch those outputs off and on, and
 * that an oversized stored log keeps its last line. Results arrive asynchronously and are polled
 * for up to five seconds.
 */
package debug

import app.storage.KeyValueStorageProvider
import app.telriren.core.LogSettings
import androidx.appcompat.widget.AppCompatCheckBox
import com.valvivel.telriren.App
import com.valvivel.telriren.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import testing.newComponent
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UserEventLoggersTest {
    @Test
    fun userEventReachesLogcatAndTheDebugLog() {
        // Cleared first, so the wait below only succeeds once this test's component has set it
        // again.
        LogSettings.debugLog = null
        val component = newComponent(App.config.copy(debugEnv = true))
        val debugLog = component.debugLogViewModel!!.logFlow
        // The debug log hooks up asynchronously; a line of its own, once shown, says it is ready.
        await { LogSettings.debugLog != null }
        LogSettings.debugLog!!.log("test", "ready")
        await { "test: ready" in debugLog.value }
        component.userEventLogger.logTileAdded()

        // The event name and its value, here null, reach logcat as "tile_added: null".
        assertTrue(ShadowLog.getLogsForTag("telriren").any { it.msg == "tile_added: null" })
        await { "<UserEvent>: tile_added null" in debugLog.value }
    }

    @Test
    fun filterBoxesSwitchTheirLoggersOffAndOn() {
        val component = newComponent(App.config.copy(debugEnv = true))
        val debugLog = component.debugLogViewModel!!.logFlow
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The debug log hooks up asynchronously.
        await { component.userEventLogger.logTileAdded(); "tile_added" in debugLog.value }
        val boxes = views(activity.get().window.decorView).filterIsInstance<AppCompatCheckBox>()
        // Clicking every box switches all outputs off, so the screen_closed event from this pause
        // is not recorded. The second round turns only LOGCAT and DEBUG_LOG back on, so the next
        // pause records the event exactly once in each.
        boxes.forEach { it.performClick() }
        activity.pause().resume()
        boxes.filter { it.text == "LOGCAT" || it.text == "DEBUG_LOG" }.forEach { it.performClick() }
        activity.pause().resume()
        await { "<UserEvent>: screen_closed" in debugLog.value }
        assertEquals(1, Regex("<UserEvent>: screen_closed").findAll(debugLog.value).count())
        assertEquals(1, ShadowLog.getLogsForTag("telriren").count { it.msg.startsWith("screen_closed") })
    }

    @Test
    fun anOversizedStoredDebugLogKeepsItsNewestLines() {
        val stored = (0..10000).joinToString("") { "line $it\n" }
        KeyValueStorageProvider(RuntimeEnvironment.getApplication()).getStorage("debug_logs").putAll(mapOf("logs" to stored))
        val debugLog = newComponent(App.config.copy(debugEnv = true)).debugLogViewModel!!.logFlow
        await { debugLog.value.isNotEmpty() }
        assertTrue("line 10000\n" in debugLog.value)
    }

    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 50 ms until a five-second deadline, then checks once more so that a timeout
        // fails the test.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(condition())
    }
}
