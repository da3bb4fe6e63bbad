/*
 * Forwards lifecycle events to a session tracker: each resume calls onSessionResumed and each stop
 * calls onSessionStopped. The constructor alone attaches the observer, which is never removed, and
 * the instance keeps no state of its own.
 */
package com.valvivel.telriren.rating;

import kotlin.jvm.internal.Intrinsics;

import session.UserSessionTracker;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public final class SessionEventsDispatcher {
    public SessionEventsDispatcher(Lifecycle lifecycle, final UserSessionTracker userSessionTracker) {
        Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
        Intrinsics.checkNotNullParameter(userSessionTracker, "userSessionTracker");

        lifecycle.addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(LifecycleOwner owner) {
                Intrinsics.checkNotNullParameter(owner, "owner");
                // Resume can fire several times between stops, for example after a pause without a
                // stop, so the tracker may see repeated resumes.
                userSessionTracker.onSessionResumed();
            }

            @Override
            public void onStop(LifecycleOwner owner) {
                Intrinsics.checkNotNullParameter(owner, "owner");
                userSessionTracker.onSessionStopped();
            }
        });
    }
}
