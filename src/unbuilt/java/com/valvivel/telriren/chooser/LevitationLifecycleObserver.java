/*
 * Pauses the given animator when the observed lifecycle pauses and resumes it on resume;
 * TitleTransitionController attaches one for its endlessly repeating levitation animator.
 */
package com.valvivel.telriren.chooser;

import android.animation.ValueAnimator;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class LevitationLifecycleObserver implements DefaultLifecycleObserver {
    final ValueAnimator animator;

    LevitationLifecycleObserver(ValueAnimator animator) {
        this.animator = animator;
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        animator.pause();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        animator.resume();
    }
}
