/*
 * Animates a title made of left, center and right image views. start() puts a cross-fading
 * TransitionDrawable of two bitmaps into the center view and, only when the system animator scale
 * is above zero, starts a handler loop that fades it forward and back and a one-off animator that
 * fades and slides the side views in. When that animator ends it starts levitation, which sways
 * the side views outward and back forever. Lifecycle observers pause and resume both animators,
 * and destroy removes pending posts and cancels levitation.
 */
package com.valvivel.telriren.chooser;

import kotlin.jvm.internal.Intrinsics;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.provider.Settings;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.DrawableKt;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.valvivel.telriren.util.AppExtensionsKt;

import res.Drawables;

public final class TitleTransitionController {
    private final Handler handler;
    private final ValueAnimator levitationAnimator;
    private final androidx.appcompat.widget.AppCompatImageView leftElement;
    private final androidx.appcompat.widget.AppCompatImageView centerElement;
    private final androidx.appcompat.widget.AppCompatImageView rightElement;
    private final Lifecycle lifecycle;
    private final android.content.Context context;
    private final android.content.res.Resources resources;
    /**
     * Both are converted from dp once: 8 dp is each side view's slide-in offset and 4 dp the extra
     * sway added on top.
     */
    private final float slideDistance;
    private final float levitationDistance;
    private final android.graphics.drawable.TransitionDrawable transitionDrawable;
    private final Runnable transitionRunnable;

    public TitleTransitionController(AppCompatImageView leftElement, AppCompatImageView centerElement,
            AppCompatImageView rightElement, Lifecycle lifecycle) {
        this.leftElement = leftElement;
        this.centerElement = centerElement;
        this.rightElement = rightElement;
        this.lifecycle = lifecycle;
        this.resources = centerElement.getResources();
        this.context = centerElement.getContext();
        this.slideDistance = AppExtensionsKt.dpToPx(8.0F, context);
        this.levitationDistance = AppExtensionsKt.dpToPx(4.0F, context);
        // The no-argument Handler binds to the constructing thread's Looper, so the controller
        // must be built on a thread that has one.
        this.handler = new Handler();
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(3000L);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        // REVERSE with INFINITE runs the fraction 0 to 1 over 3 s, then 1 to 0, until cancelled.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(it -> onLevitationUpdate(this, animator, it));
        lifecycle.addObserver(new LevitationLifecycleObserver(animator));
        this.levitationAnimator = animator;
        this.transitionDrawable = new TransitionDrawable(new BitmapDrawable[]{
                createBitmapDrawable(Drawables.titleStart), createBitmapDrawable(Drawables.titleEnd)});
        // Cross-fades the title forward, then back after the same delay, and starts over
        this.transitionRunnable = new Runnable() {
            @Override
            public void run() {
                // Timeline: the forward 4.5 s fade starts at 0 s, the reverse fade at 4.5 s, and
                // this runnable runs again at 9 s.
                transitionDrawable.startTransition(4500);
                // Kept so the delayed step can repost this same runnable; only removing the
                // handler's callbacks stops the loop.
                Runnable self = this;
                handler.postDelayed(() -> {
                    transitionDrawable.reverseTransition(4500);
                    handler.postDelayed(self, 4500L);
                }, 4500L);
            }
        };
        // When the screen is destroyed, the reposting cross-fade and the levitation end for good.
        lifecycle.addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                handler.removeCallbacksAndMessages(null);
                levitationAnimator.cancel();
            }
        });
    }

    // Animations are skipped when the system animator duration scale is turned off
    private final boolean isAnimatorEnabled() {
        // An unset scale reads as 1.0, so animations run unless the setting is 0.
        return Settings.System.getFloat(context.getContentResolver(), "animator_duration_scale", 1.0F) > 0.0F;
    }

    private static final void applyLevitationFrame(TitleTransitionController controller, ValueAnimator animator) {
        // Levitation continues from the slide-in end point: left goes from 8 dp at fraction 0 to
        // 12 dp at 1, and right mirrors it from -8 dp to -12 dp.
        controller.leftElement.setTranslationX(controller.slideDistance + controller.levitationDistance * animator.getAnimatedFraction());
        controller.rightElement.setTranslationX(-controller.slideDistance - 1 * controller.levitationDistance * animator.getAnimatedFraction());
    }

    private static final void onLevitationUpdate(TitleTransitionController controller, ValueAnimator animator, ValueAnimator it) {
        applyLevitationFrame(controller, animator);
    }

    private final void runSideElementsAnimation() {
        centerElement.getContext();
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(800L);
        // The overshoot lets the fraction pass 1 before settling, so the side views briefly slide
        // further than 8 dp.
        animator.setInterpolator(new OvershootInterpolator());
        animator.setStartDelay(250L);
        animator.addUpdateListener(it -> onSideElementsUpdate(this, animator, it));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Levitation starts only here, once the side views rest at fraction 1, so it
                // begins exactly where the slide ended.
                levitationAnimator.start();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        // Applying the unstarted fraction of 0 hides the side views at zero offset during the 250
        // ms start delay.
        applySideElementsFrame(this, animator);
        animator.start();
        lifecycle.addObserver(new SideElementsLifecycleObserver(animator));
    }

    private static final void onSideElementsUpdate(TitleTransitionController controller, ValueAnimator animator, ValueAnimator it) {
        applySideElementsFrame(controller, animator);
    }

    private static final void applySideElementsFrame(TitleTransitionController controller, ValueAnimator animator) {
        controller.leftElement.setAlpha(animator.getAnimatedFraction());
        controller.rightElement.setAlpha(animator.getAnimatedFraction());
        controller.leftElement.setTranslationX(controller.slideDistance * animator.getAnimatedFraction());
        controller.rightElement.setTranslationX(-1 * controller.slideDistance * animator.getAnimatedFraction());
    }

    private final android.graphics.drawable.BitmapDrawable createBitmapDrawable(int drawableId) {
        Resources resources = this.resources;
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        Intrinsics.checkNotNull(drawable);
        Bitmap bitmap = DrawableKt.toBitmap$default(drawable, 0, 0, null, 7, null);
        return new BitmapDrawable(resources, bitmap);
    }

    public final void start() {
        // Cross-fade makes the first bitmap fade out as the second fades in, instead of drawing
        // the second over it.
        transitionDrawable.setCrossFadeEnabled(true);
        centerElement.setImageDrawable(transitionDrawable);
        // With animations off, the center view shows only the first bitmap and the side views keep
        // their current alpha and offset.
        if (isAnimatorEnabled()) {
            transitionRunnable.run();
            runSideElementsAnimation();
        }
    }
}
