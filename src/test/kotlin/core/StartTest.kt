/*
 * Launches MainActivity under Robolectric with a freshly built component and checks that the start
 * screen shows the device list and a non-empty title.
 */
package core

import android.view.View
import android.widget.TextView
import com.valvivel.telriren.App
import com.valvivel.telriren.MainActivity
import com.valvivel.telriren.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.newComponent

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchShowsChooser() {
        // The manifest's App class must be the Application Robolectric created, since newComponent
        // builds the component for that instance.
        assertTrue(RuntimeEnvironment.getApplication() is App)
        newComponent()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.devices_list).visibility)
        assertTrue(activity.findViewById<TextView>(R.id.title).text.isNotEmpty())
    }
}
