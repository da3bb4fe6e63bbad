/*
 * Builds the Bluetooth device chooser screen inside the LayerHost and connects its views to the
 * pinned-device controller, the event logger, the permission requester and the intent factory.
 * show() inflates the layout, starts the three-image slide animation and attaches the click
 * handlers. It then collects the controller's state flow in the lifecycle scope, so each
 * ChooserScreenState rewrites the title and description and decides which button is visible. The
 * device list is bound through a ChooserViewController and the rate-us block through a
 * RateUsStarController, and show() creates both on each call.
 */
package app.chooser

import com.valvivel.telriren.R
import app.analytics.UserEventLogger
import app.telriren.core.IntentFactory
import app.telriren.core.startActivitySafely
import app.chooser.items.ChooserItemMode
import app.device.PinnedDeviceProvider
import app.ratereview.RateUsModel
import app.ratereview.RateUsStarController
import app.snackbar.SnackbarHolder
import tile.TileIconMapper

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import bluetooth.LayerHost

import com.google.android.play.core.review.ReviewManager

import kotlinx.coroutines.launch

import permissions.Permission
import permissions.PermissionRequester
import permissions.PermissionResult

internal class ChooserScreen(
    private val activity: Activity,
    private val lifecycleOwner: LifecycleOwner,
    private val root: LayerHost,
    private val chooserModel: PinnedDeviceController,
    private val logger: UserEventLogger,
    private val rateUsModel: RateUsModel,
    private val snackbarHolder: SnackbarHolder,
    private val permissionController: PermissionRequester,
    private val pinnedDeviceProvider: PinnedDeviceProvider,
    private val iconResolver: TileIconMapper,
    private val intentProvider: IntentFactory,
    private val reviewManagerProvider: () -> ReviewManager
) {
    /**
     * Coroutines launched here are cancelled when the owner's lifecycle is destroyed, and that
     * also ends the state collection started in show().
     */
    private val lifecycleScope = lifecycleOwner.lifecycleScope

    /**
     * Assigned only at the end of show(); reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var starController: RateUsStarController

    /**
     * If the list_divider drawable cannot be loaded, the decoration keeps the default drawable
     * that DividerItemDecoration picks itself.
     */
    private fun createDivider(): RecyclerView.ItemDecoration {
        return DividerItemDecoration(activity, LinearLayout.VERTICAL).apply {
            val lineDrawable = ContextCompat.getDrawable(activity, R.drawable.list_divider)
            if (lineDrawable != null) {
                setDrawable(lineDrawable)
            }
        }
    }

    /**
     * The open is logged before the attempt, so it is counted even when no activity can handle the
     * intent; in that case startActivitySafely returns false and a long toast replaces the screen
     * change.
     */
    private fun openBluetoothSettings() {
        logger.logBluetoothSettingsOpened()
        val intent = intentProvider.bluetoothSettingsIntent()
        val success = activity.startActivitySafely(intent)
        if (!success) {
            Toast.makeText(
                activity,
                R.string.bluetooth_settings_unavailable,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Shown only when the enable-Bluetooth intent cannot be started.
     */
    private fun showError() {
        val text = R.string.enable_bluetooth_failed
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    /**
     * The settings, request and pair-device (onHelpClick) handlers all end in
     * openBluetoothSettings, so they log the same event.
     */
    private fun onSettingsClick(v: View) {
        openBluetoothSettings()
    }

    private fun onRequestClick(v: View) {
        openBluetoothSettings()
    }

    /**
     * Unlike the Bluetooth paths, this uses startActivity directly rather than
     * startActivitySafely.
     */
    private fun onAboutClick(v: View) {
        logger.logAboutScreenOpened()
        val intent = intentProvider.aboutIntent(activity)
        activity.startActivity(intent)
    }

    /**
     * Runs on every state emission. It first resets to the default layout, with the request button
     * shown and the settings button hidden. When emptyItemsReason is set, it swaps the two buttons
     * and rebinds the settings button's label and click listener. The logBluetoothDisabled and
     * logNoPairedDevices events fire on each emission that carries those reasons, not just once.
     */
    private fun applyState(
        titleView: TextView,
        descriptionView: TextView,
        settingsButton: Button,
        requestButton: Button,
        state: ChooserScreenState,
    ) {
        titleView.text = state.title
        descriptionView.text = state.description

        // The defaults come first so that a state without a reason undoes the button swap left by
        // an earlier empty state.
        settingsButton.visibility = View.GONE
        requestButton.visibility = View.VISIBLE

        val emptyReason = state.emptyItemsReason

        if (emptyReason != null) {
            settingsButton.visibility = View.VISIBLE
            requestButton.visibility = View.GONE

            // This when covers all three reasons. For example, NO_PERMISSION_GRANTED labels the
            // button grant_permissions and routes clicks to the permission request without logging
            // anything.
            when (emptyReason) {
                ChooserScreenState.EmptyItemsReason.BLUETOOTH_DISABLED -> {
                    logger.logBluetoothDisabled()
                    settingsButton.setText(R.string.enable_bluetooth)
                    settingsButton.setOnClickListener { onEnableBluetoothClick(it) }
                }

                ChooserScreenState.EmptyItemsReason.NO_PERMISSION_GRANTED -> {
                    settingsButton.setText(R.string.grant_permissions)
                    settingsButton.setOnClickListener { onPermissionsClick(it) }
                }

                ChooserScreenState.EmptyItemsReason.NO_PAIRED_DEVICES -> {
                    logger.logNoPairedDevices()
                    settingsButton.setText(R.string.pair_device)
                    settingsButton.setOnClickListener { onHelpClick(it) }
                }
            }
        }
    }

    private fun onEnableBluetoothClick(v: View) {
        val intent = intentProvider.enableBluetoothIntent()
        if (!activity.startActivitySafely(intent)) {
            showError()
        }
    }

    private fun onPermissionsClick(v: View) {
        // Both permissions are requested in one call; the callback only records the outcome.
        permissionController.requestPermissions(
            Permission.BLUETOOTH_CONNECT,
            Permission.BLUETOOTH_SCAN
        ) {
            logPermissionResult(it)
        }
    }

    /**
     * Success reflects only the first entry. For results [CONNECT granted, SCAN denied], it logs
     * true if CONNECT comes first, and an empty list logs false.
     */
    private fun logPermissionResult(result: List<PermissionResult>) {
        val first = result.firstOrNull()
        val success = (first != null && first.granted)
        logger.logConnectionPermission(success, "bounded devices")
    }

    private fun onHelpClick(v: View) {
        openBluetoothSettings()
    }

    fun show() {
        // Every view below is looked up from this inflated layout, not from the activity.
        val view = root.inflateContent(R.layout.chooser_screen)

        val settingsButton = view.findViewById<Button>(R.id.settings_button)
        val lifecycle = lifecycleOwner.lifecycle

        val leftView = view.findViewById<AppCompatImageView>(R.id.animation_first)
        val centerView = view.findViewById<AppCompatImageView>(R.id.animation_second)
        val rightView = view.findViewById<AppCompatImageView>(R.id.animation_third)
        val slideAnimator = TriSlideAnimator(
            leftView,
            centerView,
            rightView,
            lifecycle
        )
        // Started right away; the animator also receives the lifecycle along with the three image
        // views.
        slideAnimator.start()

        // This is only the initial handler; applyState replaces it as soon as a state with an
        // emptyItemsReason arrives.
        settingsButton.setOnClickListener { onSettingsClick(it) }

        val titleView = view.findViewById<TextView>(R.id.title)
        val descriptionView = view.findViewById<TextView>(R.id.description)

        val requestButton = view.findViewById<Button>(R.id.request_button)
        requestButton.setOnClickListener { onRequestClick(it) }

        val aboutLink = view.findViewById<AppCompatTextView>(R.id.about_link)
        aboutLink.isClickable = true
        aboutLink.setOnClickListener { onAboutClick(it) }

        // collect suspends for as long as the scope lives, so each call to show() adds another
        // collector that updates its own set of views.
        lifecycleScope.launch {
            chooserModel.state.collect { state ->
                applyState(
                    titleView,
                    descriptionView,
                    settingsButton,
                    requestButton,
                    state
                )
            }
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.devices_list)

        // The controller is not stored; only bindAdapter() is called on it, with
        // ChooserItemMode.Entry as its layout provider.
        ChooserViewController(
            recyclerView = recyclerView,
            chooserModel = chooserModel,
            context = activity,
            lifecycleOwner = lifecycleOwner,
            pinnedDeviceProvider = pinnedDeviceProvider,
            iconResolver = iconResolver,
            layoutProvider = ChooserItemMode.Entry
        ).bindAdapter()
        // The divider is added after the adapter is bound.
        recyclerView.addItemDecoration(createDivider())

        val rateUsRoot = view.findViewById<View>(R.id.rate_us)
        // Unlike the list controller, this one is kept in a field.
        starController = RateUsStarController(
            activity = activity,
            starView = rateUsRoot,
            model = rateUsModel,
            lifecycleOwner = lifecycleOwner,
            userEventLogger = logger,
            snackbarHolder = snackbarHolder,
            intentProvider = intentProvider,
            reviewManagerProvider = reviewManagerProvider,
        )
    }
}
