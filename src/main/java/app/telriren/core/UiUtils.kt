/*
 * Collects Android UI helpers: tying a ValueAnimator to a lifecycle, converting dp to whole
 * pixels, and starting activities from a context or a Quick Settings tile. Both launchers first
 * check that the intent resolves. They report success as a Boolean and log security and
 * missing-activity failures instead of throwing them.
 */
package app.telriren.core

import android.animation.ValueAnimator
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.service.quicksettings.TileService
import android.util.TypedValue
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

fun ValueAnimator.bindToLifecycle(lifecycle: LifecycleOwner) {
    lifecycle.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onPause(owner: LifecycleOwner) {
            // Pauses only a started or running animator. onResume always calls resume, which has
            // no effect on an animator that is not paused.
            if (this@bindToLifecycle.isStarted || this@bindToLifecycle.isRunning) {
                this@bindToLifecycle.pause()
            }
        }
        override fun onResume(owner: LifecycleOwner) {
            this@bindToLifecycle.resume()
        }
    })
}

private fun canResolveIntent(manager: PackageManager, intent: Intent): Boolean {
    return try {
        // Any exception from the package manager is logged and counts as unresolvable.
        val resolveInfo = manager.resolveActivity(intent, PackageManager.MATCH_ALL)
        resolveInfo != null
    } catch (e: Exception) {
        Logger.log("Package manager failed!", e)
        false
    }
}

fun dpToPx(dp: Float, context: Context): Int {
    val value = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        context.resources.displayMetrics
    )

    // toInt truncates: 2.5dp at density 1.5 gives 3.75 pixels, returned as 3.
    return value.toInt()
}

fun dpToPxFromResources(dp: Float, resources: Resources): Int {
    val displayMetrics = resources.displayMetrics
    val value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics)

    return value.toInt()
}

/**
 * Returns false when nothing resolves the intent or when the start throws one of the two caught
 * exceptions; any other exception propagates to the caller.
 */
fun Context.startActivitySafely(intent: Intent): Boolean {
    val packageManager = packageManager
    if (!canResolveIntent(packageManager, intent)) {
        return false
    }
    try {
        startActivity(intent)
        return true

    } catch (e: SecurityException) {
        Logger.log("Start of activity failed!", e)

    } catch (e: ActivityNotFoundException) {
        Logger.log("Unable to find activity to start!", e)
    }

    return false
}

fun TileService.startActivityFromTile(intent: Intent): Boolean {
    val packageManager = packageManager
    if (!canResolveIntent(packageManager, intent)) {
        return false
    }
    try {
        // On API 34 and later the PendingIntent overload is used, because the Intent overload is
        // deprecated there. The fixed request code with FLAG_UPDATE_CURRENT makes repeat calls
        // update one PendingIntent's extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(
                PendingIntent.getActivity(
                    this, 2768, intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            return true
        }

        @Suppress("DEPRECATION")
        startActivityAndCollapse(intent)
        return true

    } catch (e: SecurityException) {
        Logger.log("Start of activity failed!", e)

    } catch (e: ActivityNotFoundException) {
        Logger.log("Unable to find activity to start!", e)
    }
    return false
}
