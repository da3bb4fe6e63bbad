/*
 * Builds and wires the per-activity objects for an AppCompatActivity: platform-specific
 * controllers, a session handler and a permission requester tied to the activity lifecycle, plus
 * routing for navigation events and launch intents. Property initializers and init blocks run top
 * to bottom, so the session handler exists before its observer, components exist before the third
 * init block starts the main controller, and permissionProvider exists before the observer that
 * installs it. Navigation events are collected in lifecycleScope. Intents carrying a tile action
 * extra trigger that action and then finish the activity.
 */
package com.valvivel.telriren

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import bluetooth.BluetoothHelper

import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import com.valvivel.telriren.permissions.MockPermissionStateProvider
import com.valvivel.telriren.rating.SessionEventsDispatcher

import common.Logger
import common.createIntent
import common.exhaustive

import controllers.MainScreenController
import controllers.ScreenWakeLockController
import controllers.StreamingController

import demo.DemoStateFactory

import device.Platform

import kotlinx.coroutines.launch

import navigation.NavigationEvent

import permission.ActivityPermissionRequester
import permission.MockPermissionRequester
import permission.PermissionRequester

import screens.Screen

import session.SessionHandler

/**
 * On WEAR, wearDeps is called with this during construction, while properties declared after
 * components, such as permissionProvider and sessionEvents, are not yet initialized.
 */
class ActivityComponent(
    private val appComponent: AppComponent,
    private val activity: AppCompatActivity,
    private val wearDeps: (ActivityComponent) -> Unit = {},
) {
    private val bluetoothHelper = BluetoothHelper(activity)

    // The handler is resumed as soon as it is created, and the observer below then pauses and
    // resumes it with the activity.
    private val sessionHandler: SessionHandler = AppComponent.getInstance().dependencies()
        .createSessionHandler(activity.lifecycleScope)
        .also { it.resume() }

    init {
        activity.lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onPause(owner: LifecycleOwner) {
                    sessionHandler.pause()
                }
                override fun onResume(owner: LifecycleOwner) {
                    sessionHandler.resume()
                }
            }
        )
    }

    // The list is only searched for a MainScreenController below, so on WEAR the start step finds
    // nothing and skips it.
    private val components = when (appComponent.config().platform()) {
        Platform.WEAR -> {
            buildList<Any> {
                add(wearDeps(this@ActivityComponent))
            }
        }
        Platform.PHONE -> {
            buildList<Any> {
                add(
                    MainScreenController(
                        activity = activity,
                        bluetoothHelper = bluetoothHelper,

                        // screens
                        mainNavigator = appComponent.mainNavigator(),
                        permissionNavigator = appComponent.permissionNavigator(),
                        settingsScreenNavigator = appComponent.settingsNavigator(),

                        // backend
                        btListener = appComponent.btListener(),
                        sharedPreferences = appComponent.dependencies().sharedPreferences(),
                        screenwakeLock = appComponent.screenWakeLock(),
                        permissionProvider = appComponent.permissionManager(),
                        batteryOptimizationHelper = appComponent.dependencies().batteryOptimizationHelper(),
                        appLifecyleHandler = appComponent.dependencies().appLifecycleHandler(),
                        ratingsUseCase = appComponent.intentRouter(),

                        requester = ::createReviewManager
                    )
                )
                add(
                    ScreenWakeLockController(
                        activity = activity,
                        screenwakeLock = appComponent.screenWakeLock(),
                        bluetoothHelper = bluetoothHelper
                    )
                )
                // The activity itself is passed as mainNavigator, so streaming navigation goes
                // straight to this activity.
                add(
                    StreamingController(
                        activity = activity,
                        bluetoothHelper = bluetoothHelper,
                        mainNavigator = activity,
                        streamer = appComponent.dependencies().streamer(),
                    )
                )
            }
        }
    }

    private val permissionProvider: PermissionRequester = createPermissionProvider()

    // The requester is installed only between onResume and onPause; while paused, the permission
    // manager holds null.
    init {
        activity.lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    appComponent.permissionManager().setRequester(permissionProvider)
                }
                override fun onPause(owner: LifecycleOwner) {
                    appComponent.permissionManager().setRequester(null)
                }
            }
        )
    }

    private val sessionEvents = SessionEventsDispatcher(
        lifecycle = activity.lifecycle,
        appReviewLauncher = appComponent.appReviewLauncher()
    )

    init {
        // Demo mode on a phone shows a fixed demo state instead of starting the controller.
        // singleOrNull yields null for zero or several matches, so start runs only when exactly
        // one MainScreenController is present.
        if (appComponent.config().isDemoMode()
            && appComponent.config().platform() != Platform.WEAR
        ) {
            bluetoothHelper.showDemoState(
                DemoStateFactory(activity).create()
            )
        } else {
            components.filterIsInstance<MainScreenController>().singleOrNull()
                ?.start()
        }

        // Collection starts before the launch intent is handled, so navigation emitted while
        // handling it can be received once the coroutine runs.
        collectNavigationEvents()
        handleLaunchIntent()
    }

    // Passed as a function reference, so a review manager is created only when
    // MainScreenController calls it.
    private fun createReviewManager(): ReviewManager {
        return if (appComponent.config().debugSettings().useFakeReviewManager()) {
            FakeReviewManager(activity)
        } else {
            ReviewManagerFactory.create(activity)
        }
    }

    private fun collectNavigationEvents() {
        activity.lifecycleScope.launch {
            // Collection lasts until lifecycleScope is cancelled when the activity is destroyed.
            appComponent.dependencies().navigationDispatcher().events().collect { navigationEvent ->
                when (navigationEvent) {
                    is NavigationEvent.Local -> {
                        activity.startActivity(
                            appComponent.intentRouter()
                                .createIntent(activity, navigationEvent.destination())
                        )
                    }
                    is NavigationEvent.External -> {
                        val intent = appComponent.intentRouter()
                            .resolveIntent(activity, navigationEvent.destination())
                        if (intent == null) {
                            Logger.warn(
                                "Got navigation intent that is not supported here!",
                            )
                            // Skips only this event; collection continues with the next one.
                            return@collect
                        }
                        activity.startActivity(intent)
                    }
                }.exhaustive
            }
        }
    }

    private fun createPermissionProvider(): PermissionRequester {
        // With mockPermissions on, permissionStateProvider must be a MockPermissionStateProvider,
        // otherwise the cast throws during construction.
        return if (appComponent.config().debugSettings().mockPermissions()) {
            MockPermissionRequester(
                platform = appComponent.config().debugSettings().mockPlatform(),
                mockStateProvider = appComponent.dependencies().permissionStateProvider() as MockPermissionStateProvider,
                lifecycleScope = activity.lifecycleScope,
            )
        } else {
            ActivityPermissionRequester(activity)
        }
    }

    private fun handleLaunchIntent() {
        // An activity with no intent skips intent handling entirely.
        val intent = activity.intent ?: return

        handleIntent(intent)
    }

    fun handleIntent(intent: Intent?) {
        // The settings navigator is notified independently of the tile extra below, so one intent
        // can do both.
        if (appComponent.intentRouter()
            .handles(intent)) {
            appComponent.settingsNavigator()
                .onExternalIntent()
        }

        val extra = intent?.getStringExtra(ACTION_EXTRA)
        // Only the two known extras act and finish. For example, "tile_action_toggle" toggles
        // Bluetooth and then closes the activity, while a null intent, a missing extra or an
        // unknown value returns and leaves the activity open.
        when (extra) {
            ACTION_OPEN_ON_PHONE -> appComponent.dependencies().screenNavigator()
                .open(Screen.MAIN_SCREEN)

            ACTION_TOGGLE -> appComponent.dependencies().bluetoothToggle()
                .toggle()

            else -> return
        }

        activity.finish()
    }

    // Results reach only a real ActivityPermissionRequester; with the mock requester they are
    // dropped.
    fun dispatchPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        (permissionProvider as? ActivityPermissionRequester)
            ?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // String keys and values for the tile action extra read by handleIntent.
    companion object {
        private const val ACTION_EXTRA = "tile_action"
        private const val ACTION_TOGGLE = "tile_action_toggle"
        private const val ACTION_OPEN_ON_PHONE = "tile_action_open_on_phone"
    }
}
