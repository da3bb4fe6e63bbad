/*
 * Robolectric tests of the rate-us star on MainActivity, driven by a stored session count. Each
 * launch saves the count, builds a component for the given environment, starts the activity and
 * runs the main looper for two seconds. The star shows at 10 sessions and stays gone at 9. With
 * the third Mocks flag set it shows even at 0, and a click hides it, stores a click entry and
 * raises a snackbar whose Rate action starts an ACTION_VIEW intent.
 */
package ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.environment.Environment
import com.valvivel.telriren.App
import com.valvivel.telriren.MainActivity
import com.valvivel.telriren.R
import java.time.Duration
import mocks.Mocks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.newComponent

@RunWith(RobolectricTestRunner::class)
class RateUsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(sessions: Int, env: Environment = App.config): MainActivity {
        // commit() writes synchronously, so the count, stored as a string, is in place before the
        // activity reads it.
        app.getSharedPreferences("user_sessions", Context.MODE_PRIVATE).edit()
            .putString("chooser_sessions_count", sessions.toString()).commit()
        newComponent(env)
        // setup() takes the activity to resumed, and the two-second idle advances the paused main
        // looper so delayed work runs before any assertion.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle(2_000) }
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Depth-first search for the first TextView whose text equals the string exactly; it gives
     * null when nothing matches.
     */
    private fun View.find(text: String): TextView? = when (this) {
        is TextView -> takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    @Test
    fun starShowsAfterEnoughSessions() {
        val star = launch(sessions = 10).findViewById<View>(R.id.rate_us)
        assertEquals(View.VISIBLE, star.visibility)
        assertEquals(1f, star.alpha)
    }

    @Test
    fun starStaysHiddenBelowTheSessionLimit() {
        assertEquals(View.GONE, launch(sessions = 9).findViewById<View>(R.id.rate_us).visibility)
    }

    @Test
    fun clickLaunchesTheFakeReviewAndTheFeedbackSnackbarOpensTheStore() {
        val activity = launch(sessions = 0, env = App.config.copy(mocks = Mocks(false, false, true)))
        val star = activity.findViewById<View>(R.id.rate_us)
        assertEquals(View.VISIBLE, star.visibility)
        star.performClick()
        idle(2_000)
        assertEquals(View.GONE, star.visibility)
        assertNotNull(app.getSharedPreferences("rate_us_star_click", Context.MODE_PRIVATE).getString("rate_us_star_click", null))
        assertNotNull(activity.window.decorView.find("Enjoying the app? Leave feedback"))
        activity.window.decorView.find("Rate")!!.performClick()
        // nextStartedActivity hands back the next intent the activity started; if there were none,
        // reading .action would throw.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }
}
