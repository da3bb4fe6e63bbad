/*
 * Forwards the given lifecycle's resume and stop events to the session tracker, which uses the
 * time between them to decide when a chooser session counts.
 */
package app.ratereview

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

internal class SessionTrackerBinder(
    lifecycle: Lifecycle,
    userSessionTracker: UserSessionTracker,
) {
    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                userSessionTracker.onChooserResumed()
            }

            override fun onStop(owner: LifecycleOwner) {
                userSessionTracker.onChooserStopped()
            }
        })
    }
}
