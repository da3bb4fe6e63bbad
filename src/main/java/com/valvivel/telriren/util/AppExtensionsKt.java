/*
 * Provides static Android helpers: converting density-independent units to whole pixels, pausing
 * and resuming a ValueAnimator in step with a lifecycle, and starting activities from an Activity
 * or a quick settings tile. Both launch methods share canResolveIntent. They only start the intent
 * when the package manager resolves it. A SecurityException or ActivityNotFoundException becomes a
 * logged false result, so callers get a boolean instead of an exception.
 */
package com.valvivel.telriren.util;

import kotlin.jvm.internal.Intrinsics;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.service.quicksettings.TileService;
import android.util.TypedValue;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.telriren.core.Logger;

public abstract class AppExtensionsKt {
    public static final int dpToPx(float dp, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Resources resources = context.getResources();
        // The cast truncates rather than rounds: 1.5 dp at density 1.5 gives 2.25, which becomes 2
        // pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static final int dpToPxFromResources(float dp, Resources resources) {
        Intrinsics.checkNotNullParameter(resources, "resources");
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public static final void bindAnimatorToLifecycle(final ValueAnimator animator, LifecycleOwner lifecycle) {
        Intrinsics.checkNotNullParameter(animator, "<this>");
        Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
        // The observer is added but never removed, so it keeps a reference to the animator for as
        // long as the lifecycle keeps its observers.
        lifecycle.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onPause(LifecycleOwner owner) {
                Intrinsics.checkNotNullParameter(owner, "owner");
                // Pausing is skipped for an animator that was never started or has already ended.
                if (animator.isStarted() || animator.isRunning()) {
                    animator.pause();
                }
            }

            @Override
            public void onResume(LifecycleOwner owner) {
                Intrinsics.checkNotNullParameter(owner, "owner");
                // This runs on every resume, even when nothing was paused; ValueAnimator.resume
                // has no effect on an animator that is not paused.
                animator.resume();
            }
        });
    }

    public static final boolean startActivitySafely(Activity activity, Intent intent) {
        Intrinsics.checkNotNullParameter(activity, "<this>");
        Intrinsics.checkNotNullParameter(intent, "intent");
        PackageManager packageManager = activity.getPackageManager();
        Intrinsics.checkNotNullExpressionValue(packageManager, "getPackageManager(...)");
        // Resolving first lets a missing handler return false without throwing. The catch blocks
        // still cover a start that fails after resolution succeeded.
        if (canResolveIntent(packageManager, intent)) {
            try {
                activity.startActivity(intent);
                return true;
            } catch (SecurityException ex) {
                Logger.INSTANCE.log("Start of activity failed!", ex);
                return false;
            } catch (ActivityNotFoundException ex) {
                Logger.INSTANCE.log("Unable to find activity to start!", ex);
                return false;
            }
        }
        return false;
    }

    private static final boolean canResolveIntent(PackageManager packageManager, Intent intent) {
        try {
            // MATCH_ALL skips the default-only filtering. Any exception from the package manager
            // counts as "cannot resolve", so the caller just gets false.
            return packageManager.resolveActivity(intent, PackageManager.MATCH_ALL) != null;
        } catch (Exception e) {
            Logger.INSTANCE.log("Package manager failed!", e);
            return false;
        }
    }

    public static final boolean startTileActivity(TileService tileService, Intent intent) {
        Intrinsics.checkNotNullParameter(tileService, "<this>");
        Intrinsics.checkNotNullParameter(intent, "intent");
        PackageManager packageManager = tileService.getPackageManager();
        Intrinsics.checkNotNullExpressionValue(packageManager, "getPackageManager(...)");
        if (canResolveIntent(packageManager, intent)) {
            try {
                // Unlike startActivity, this also collapses the quick settings panel after
                // launching.
                tileService.startActivityAndCollapse(intent);
                return true;
            } catch (SecurityException ex) {
                Logger.INSTANCE.log("Start of activity failed!", ex);
                return false;
            } catch (ActivityNotFoundException ex) {
                Logger.INSTANCE.log("Unable to find activity to start!", ex);
                return false;
            }
        }
        return false;
    }
}
