/*
 * Pauses and resumes the given animator with the observed lifecycle; TitleTransitionController
 * registers one right after starting its one-off 800 ms side-element fade and slide.
 */
package com.valvivel.telriren.chooser;

import android.animation.ValueAnimator;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class SideElementsLifecycleObserver implements DefaultLifecycleObserver {
    final ValueAnimator animator;

    SideElementsLifecycleObserver(ValueAnimator animator) {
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
