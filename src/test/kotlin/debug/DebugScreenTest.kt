/*
 * Drives the debug build of the main screen. With debugEnv set, the launched activity shows a
 * debug screen whose buttons run acceptance tests, toggle log filters, share dumps and click the
 * fake tile views. With debugPanel set, or after a tap pattern on the debug tap area, an
 * ImageButton on the decor view opens that screen. Each test builds its own component from a copy
 * of App.config, and views() flattens the view tree so controls can be found by text.
 */
package debug

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.children
import androidx.appcompat.widget.AppCompatCheckBox
import battery.await
import com.valvivel.telriren.App
import com.valvivel.telriren.AppComponent
import com.valvivel.telriren.MainActivity
import com.valvivel.telriren.R
import filters.FilterType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import testing.newComponent
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Walks depth-first with each parent before its children. For a frame holding two text views the
 * result is the frame, then the first text view, then the second. A view that is not a group
 * yields only itself.
 */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

@RunWith(RobolectricTestRunner::class)
class DebugScreenTest {
    @Test
    fun debugEnvironmentShowsDebugScreenWhoseButtonsRun() {
        newComponent(App.config.copy(debugEnv = true))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val all = views(activity.window.decorView)
        // Matches on a case-insensitive prefix, since a label gains a status after its name, as in
        // "Acceptance Tests -> DONE!". first() throws if no button matches.
        fun button(prefix: String) = all.filterIsInstance<Button>().first { it.text.startsWith(prefix, ignoreCase = true) }

        button("Acceptance Tests").performClick()
        // The tests run off the main thread; the label tells when they are over.
        await { button("Acceptance Tests").text.let { "DONE" in it || "Failure" in it } }
        assertEquals("Acceptance Tests -> DONE!", button("Acceptance Tests").text)

        // The box's label is a FilterType name, and clicking the first box turns that filter off
        // in the event log.
        val box = all.filterIsInstance<AppCompatCheckBox>().first()
        box.performClick()
        assertFalse(AppComponent.component.eventLog.isEnabled(FilterType.valueOf(box.text.toString())))

        button("Dump logs").performClick()
        // The started intent wraps the share intent in EXTRA_INTENT, as a chooser does. The stream
        // being shared must carry the app's own content authority.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("com.valvivel.telriren.files", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        button("dump battery events").performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        button("event -> wear").performClick()

        // The scanning strip, the fake tile and the tile renderer panel (views without text).
        all.filter { it.hasOnClickListeners() && it !is Button }.forEach { it.performClick() }
        // Runs whatever these clicks posted to the main thread, so that it executes within this
        // test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fakeTileLeavesOutAMissingSubtitle() {
        newComponent(App.config.copy(debugEnv = true))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val texts = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        // A missing subtitle turned into a string would leave a text ending in "null".
        assertTrue("Disconnected" in texts && texts.none { it.endsWith("null") })
    }

    @Test
    fun backOnTheDebugScreenFinishesAndStartsTheMainScreen() {
        newComponent(App.config.copy(debugEnv = true))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    // Only direct children of the decor view that are ImageButtons count, which is where the
    // overlay button sits.
    private fun overlayButtons(activity: MainActivity) = (activity.window.decorView as ViewGroup).children.filterIsInstance<ImageButton>().toList()

    private fun MainActivity.showsDebugScreen() = views(window.decorView).any { it is Button && it.text == "Acceptance Tests" }

    @Test
    fun debugPanelShowsTheOverlayButtonThatOpensTheDebugScreen() {
        newComponent(App.config.copy(debugPanel = true))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(activity.showsDebugScreen())
        overlayButtons(activity).single().performClick()
        assertTrue(activity.showsDebugScreen())
    }

    @Test
    fun sosOnTheTapAreaShowsTheOverlayButtonInANormalRun() {
        newComponent()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(overlayButtons(activity).isEmpty())
        val area = activity.findViewById<View>(R.id.debugTapArea)
        // Three short clicks, then three long clicks, then three short clicks. single() below
        // fails unless exactly one overlay button is then present.
        repeat(3) { area.performClick() }
        repeat(3) { area.performLongClick() }
        repeat(3) { area.performClick() }
        overlayButtons(activity).single().performClick()
        assertTrue(activity.showsDebugScreen())
    }
}
