/*
 * Wires one activity to the app's shared components. It keeps a session binding resumed and paused
 * with the activity, builds the phone screens on one shared layer host or asks wearDeps for the
 * wear pieces, and then shows either the debug layout or the chooser. Tile actions from the hub
 * become activity launches. A launch intent carrying a tile action extra triggers navigation or a
 * toggle and then finishes the activity. Permission results from the activity are handed to the
 * requester this class creates.
 */
package com.valvivel.telriren

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import bluetooth.LayerHost
import app.chooser.ChooserScreen
import app.chooser.RichWarningViewInjector
import app.chooser.SnackbarPresenter
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import com.valvivel.telriren.permissions.MockPermissionStateProvider
import app.telriren.core.Logger
import app.telriren.core.checkReceiver
import app.telriren.core.intentFor
import app.debug.DebugOverlay
import app.debug.DebugScreen
import app.environment.FormFactor
import kotlinx.coroutines.launch
import navigation.PhoneNavigationIntent
import permissions.ActivityPermissionRequester
import permissions.MockPermissionRequester
import permissions.PermissionRequester
import app.ratereview.SessionTrackerBinder
import session.SessionBinding
import tiles.TileAction

/**
 * Builds the per-activity pieces for the current device category, routes tile actions and launch
 * intents, and lends the permission requester to permissionController only while the activity is resumed.
 * Properties and init blocks run top to bottom, so later members may use only those declared above
 * them.
 */
class TileActionController(
    private val appComponent: AppComponent,
    private val activity: Activity,
    private val lifecycleOwner: LifecycleOwner,
    private val wearDeps: (TileActionController) -> Any = { Unit },
) {

    // Created first because the phone components and the debug layout all draw into this one host.
    private val layerHost = LayerHost(activity)
    private val sessionBinder: SessionBinding

    init {
        // Bound to the lifecycle scope and resumed at once, before any component below is built;
        // after that the observer pauses it on each onPause and resumes it on each onResume.
        sessionBinder = AppComponent.component.core.bindSession(lifecycleOwner.lifecycleScope)
        sessionBinder.resume()
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) {
                sessionBinder.pause()
            }

            override fun onResume(owner: LifecycleOwner) {
                sessionBinder.resume()
            }
        })
    }

    // On PHONE all three components share layerHost. The list keeps them referenced, and
    // only ChooserScreen is looked up later.
    private val actions: List<Any> = buildList {
        // Only the device category decides what is built. On WEAR the list holds whatever wearDeps
        // returns, which is Unit for the default lambda, so no ChooserScreen is found later.
        when (appComponent.env.formFactor) {
            FormFactor.PHONE -> {
                add(ChooserScreen(
                    activity = activity,
                    lifecycleOwner = lifecycleOwner,
                    root = layerHost,
                    logger = appComponent.userEventLogger,
                    chooserModel = appComponent.core.chooserModel,
                    snackbarHolder = appComponent.snackbarHolder,
                    rateUsModel = appComponent.core.rateUsModel,
                    permissionController = appComponent.core.permissionController,
                    pinnedDeviceProvider = appComponent.pinnedDeviceProvider,
                    iconResolver = appComponent.core.tileIconMapper(),
                    intentProvider = appComponent.intentProvider,
                    reviewManagerProvider = ::createReviewManager,
                ))
                add(SnackbarPresenter(
                    snackbarHolder = appComponent.snackbarHolder,
                    lifecycleOwner = lifecycleOwner,
                    rootViewController = layerHost,
                ))
                add(RichWarningViewInjector(
                    context = activity,
                    lifecycleOwner = lifecycleOwner,
                    rootViewController = layerHost,
                    warningModel = appComponent.core.warningModel,
                ))
            }
            FormFactor.WEAR -> {
                // The controller is passed while permissionRequester and statusTracker are still
                // unset, so anything wearDeps calls back on it must not depend on them.
                add(wearDeps(this@TileActionController))
            }
        }
    }

    // permissionController holds the requester only between onResume and onPause. It is cleared on pause,
    // so requests never reach a paused activity.
    private val permissionRequester: PermissionRequester = createPermissionHandler().also { requester ->
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onPause(owner: LifecycleOwner) {
                appComponent.permissionController.setRequester(null)
            }

            override fun onResume(owner: LifecycleOwner) {
                appComponent.permissionController.setRequester(requester)
            }
        })
    }

    private val statusTracker = SessionTrackerBinder(lifecycleOwner.lifecycle, appComponent.sessionTracker)

    init {
        when {
            // On a phone, debug builds replace the content with the debug layout, so the chooser
            // is never shown. Example: debugEnv true on WEAR falls to the else branch, and with
            // the default wearDeps no ChooserScreen is found, so nothing is shown here.
            appComponent.env.debugEnv && appComponent.env.formFactor != FormFactor.WEAR -> {
                layerHost.setContentView(DebugScreen(
                    activity,
                    lifecycleOwner
                ).createDebugLayout())
            }
            // Beside the chooser, the hidden way into the debug screen.
            else -> actions.filterIsInstance<ChooserScreen>().firstOrNull()?.let {
                // show() runs here, after every property above has been set, not when
                // ChooserScreen is built.
                it.show()
                DebugOverlay(activity, lifecycleOwner)
            }
        }
        // The collector is launched before the launch intent is processed, and handleIntent may
        // finish the activity straight away.
        observeTileActions(lifecycleOwner)
        processInitialIntent(activity)
    }

    private fun observeTileActions(lifecycleOwner: LifecycleOwner) {
        // Collection runs in the lifecycle scope, so it stops when that scope is cancelled on
        // destroy. Each action starts a new activity from this one.
        lifecycleOwner.lifecycleScope.launch {
            appComponent.core.tileActionHub.tileActions.collect {
                when (it) {
                    is TileAction.Navigate -> {
                        activity.startActivity(appComponent.intentProvider.intentFor(activity, it.target))
                    }
                    is TileAction.Open -> {
                        // A null result means the device cannot be opened from this activity; it
                        // is logged and skipped.
                        val resolvedIntent = appComponent.intentProvider.deviceIntent(activity, it.device)
                        if (resolvedIntent == null) {
                            Logger.log("Got navigation intent that is not supported here!")
                            // This returns only from the lambda for this one action. Collection
                            // goes on with the next action, and the line after the when is skipped
                            // for this one.
                            return@collect
                        } else {
                            activity.startActivity(resolvedIntent)
                        }
                    }
                }
                Unit.checkReceiver()
            }
        }
    }

    private fun createPermissionHandler(): PermissionRequester {
        return when {
            // When mocks are enabled, the state provider must be a MockPermissionStateProvider, or
            // this cast throws during construction.
            appComponent.env.mocks.isEnabled() -> {
                MockPermissionRequester(
                    appComponent.core.timeoutConfig(),
                    appComponent.core.permissionStateProvider as MockPermissionStateProvider,
                    lifecycleOwner.lifecycleScope
                )
            }
            else -> ActivityPermissionRequester(activity)
        }
    }

    private fun processInitialIntent(activity: Activity) {
        // A missing intent skips even the notification check that handleIntent would otherwise
        // run.
        val intent = activity.intent ?: return
        handleIntent(intent)
    }

    // Passed to ChooserScreen as reviewManagerProvider. Any mock selects the in-memory
    // FakeReviewManager.
    private fun createReviewManager(): ReviewManager {
        if (appComponent.env.mocks.isEnabled()) {
            return FakeReviewManager(activity)
        }
        return ReviewManagerFactory.create(activity)
    }

    // A null intent or an unknown extra value does nothing beyond the isFromNotification() check. Both tile
    // actions finish the activity after acting.
    fun handleIntent(intent: Intent?) {
        // Notification opens are logged whether or not a tile action extra is present.
        if (appComponent.intentProvider.isFromNotification(intent)) {
            appComponent.userEventLogger.logNotificationOpened()
        }
        // Example: an intent whose tile_action extra is tile_action_toggle flips the toggle and
        // closes the activity. An intent without the extra matches neither branch and leaves the
        // activity open.
        when (intent?.getStringExtra(ACTION_EXTRA_KEY)) {
            OPEN_ON_PHONE_ACTION -> {
                appComponent.core.navigation.navigate(
                    PhoneNavigationIntent.MAIN_SCREEN
                )
                activity.finish()
            }
            TOGGLE_ACTION -> {
                appComponent.core.toggle.toggle()
                activity.finish()
            }
        }
    }

    // Only the activity-based requester receives results. With mocks enabled the
    // MockPermissionRequester is in use, and the results are dropped here.
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        (permissionRequester as? ActivityPermissionRequester)
            ?.onRequestPermissionsResult(
                requestCode = requestCode,
                permissions = permissions,
                grantResults = grantResults
            )
    }

    companion object {

        /**
         * These are the extra key and values that handleIntent matches, so senders of the intent
         * must use the same strings.
         */
        private const val TOGGLE_ACTION = "tile_action_toggle"
        private const val OPEN_ON_PHONE_ACTION = "tile_action_open_on_phone"
        private const val ACTION_EXTRA_KEY = "tile_action"
    }
}
