/*
 * Builds the device chooser screen and keeps it in step with ChooserModel while the activity
 * lives. start() inflates the layout and wires click handlers. It launches a coroutine in the
 * activity's lifecycleScope that redraws the title, description and empty-state button from each
 * emitted ChooserState, fills the RecyclerView through ChooserAdapter, and registers a lifecycle
 * observer that resumes and pauses tracking with the activity. The two Bluetooth intents are
 * checked with canResolve before they are started, and a toast is shown when they cannot be
 * resolved.
 */
package com.valvivel.telriren.chooser

import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvivel.telriren.AppComponent
import com.valvivel.telriren.R
import com.valvivel.telriren.rating.StarIgniter
import com.valvivel.telriren.util.canResolve
import b8.BatteryInfoTracker
import b8.TrackingSource
import c8.BluetoothStateController
import e8.ChooserModel
import e8.ChooserState
import f8.ChooserAdapter
import f8.DeviceRowFactory
import h8.SnackbarHolder
import kotlinx.coroutines.launch
import q8.Logger
import s8.Permission
import s8.PermissionController
import t8.RateUsModel
import u7.ScreenInflater
import z8.IntentFactory

/**
 * Stores the activity and its collaborators only; no view exists and nothing is observed until
 * start() runs.
 */
internal class ChooserViewController(
    private val activity: AppCompatActivity,
    private val root: ScreenInflater,
    private val chooserModel: ChooserModel,
    private val batteryInfoTracker: BatteryInfoTracker,
    private val logger: Logger,
    private val bluetoothStateController: BluetoothStateController,
    private val rateUsModel: RateUsModel,
    private val snackbarHolder: SnackbarHolder,
    private val permissionController: PermissionController,
) {

    /**
     * lifecycleScope is cancelled when the activity is destroyed, which also ends the state
     * collection launched in start().
     */
    private val scope = activity.lifecycleScope

    fun start() {
        val view = root.inflate(R.layout.chooser_screen)

        val openBtSettingsButton = view.findViewById<Button>(R.id.chooser_bt_settings)

        TitleTransitionController(
            view.findViewById<AppCompatImageView>(R.id.chooser_title_icon_earbud_left),
            view.findViewById<AppCompatImageView>(R.id.chooser_title_icon),
            view.findViewById<AppCompatImageView>(R.id.chooser_title_icon_earbud_right),
            activity.lifecycle,
        ).startTransition()

        val emptyPlaceholderButton = view.findViewById<Button>(R.id.chooser_bt_empty_placeholder)
        // This first listener opens Bluetooth settings; it stays in place until a state carrying
        // an action replaces it.
        emptyPlaceholderButton.setOnClickListener(::onPlaceholderClick)
        val titleTextView = view.findViewById<TextView>(R.id.chooser_title_text)
        val descriptionTextView = view.findViewById<TextView>(R.id.chooser_desc_text)

        view.findViewById<Button>(R.id.chooser_bt_settings).setOnClickListener(::onSettingsClick)

        view.findViewById<AppCompatTextView>(R.id.chooser_about).apply {
            isClickable = true
            setOnClickListener(::onAboutClick)
        }

        // collect suspends for the scope's lifetime and handles every state the model emits, in
        // order.
        scope.launch {
            chooserModel.results().collect { state ->
                titleTextView.text = state.title
                descriptionTextView.text = state.description
                // Each state first restores the default layout, with the placeholder hidden and
                // the settings button shown. After BLUETOOTH_DISABLED, a later state with a null
                // action hides the placeholder again.
                emptyPlaceholderButton.isGone = true
                openBtSettingsButton.isVisible = true

                state.action?.let { action ->
                    emptyPlaceholderButton.isVisible = true
                    openBtSettingsButton.isGone = true

                    // The when covers all three actions. Each branch sets the button text and
                    // yields a function reference that replaces the previous listener, so the
                    // button always acts on the latest action.
                    emptyPlaceholderButton.setOnClickListener(
                        when (action) {
                            ChooserState.Action.BLUETOOTH_DISABLED -> {
                                // Only this branch and NO_PAIRED_DEVICES log; the permission
                                // branch sets its text without a log call.
                                logger.logBluetoothDisabled()
                                emptyPlaceholderButton.setText(R.string.chooser_turn_on_bluetooth)
                                ::onBluetoothDisabledClick
                            }
                            ChooserState.Action.NO_PERMISSION_GRANTED -> {
                                emptyPlaceholderButton.setText(R.string.chooser_no_devices_permission)
                                ::onNoPermissionClick
                            }
                            ChooserState.Action.NO_PAIRED_DEVICES -> {
                                logger.logNoPairedDevices()
                                emptyPlaceholderButton.setText(R.string.chooser_no_paired_devices)
                                ::onNoPairedClick
                            }
                        }
                    )
                }
            }
        }

        view.findViewById<RecyclerView>(R.id.chooser_recycler).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            // The adapter gets the same chooserModel instance that the collector above observes.
            adapter = ChooserAdapter(
                chooserModel,
                activity,
                DeviceRowFactory(activity, AppComponent.instance().deviceRowProvider()),
                AppComponent.instance().adapterProvider(),
            )
            // The decoration comes from createDivider, which may keep the platform default
            // drawable.
            addItemDecoration(createDivider())
        }

        // Resume and pause use the same TrackingSource.ACTIVITY, so each startTracking is matched
        // by a stopTracking. An observer added after the activity has resumed is still brought up
        // to the current state by the lifecycle.
        activity.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                bluetoothStateController.refresh()
                batteryInfoTracker.startTracking(TrackingSource.ACTIVITY)
                chooserModel.resume()
                logger.logResume()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {
                batteryInfoTracker.stopTracking(TrackingSource.ACTIVITY)
                chooserModel.pause()
                logger.logPause()
            }
        })

        // The instance is held in the starIgniter field declared below, which stays null until
        // start() has run.
        starIgniter = StarIgniter(
            activity,
            view.findViewById<View>(R.id.chooser_rate_us),
            rateUsModel,
            activity,
            logger,
            snackbarHolder,
        )
    }

    private var starIgniter: StarIgniter? = null

    private fun createDivider(): RecyclerView.ItemDecoration {
        // When getDrawable returns null, setDrawable is skipped and the divider keeps the default
        // drawable that DividerItemDecoration starts with.
        val decoration = DividerItemDecoration(activity, LinearLayoutManager.VERTICAL)
        val divider = ContextCompat.getDrawable(activity, R.drawable.chooser_delimiter_h)
        if (divider != null) {
            decoration.setDrawable(divider)
        }
        return decoration
    }

    private fun onNoPairedClick(view: View) {
        openBluetoothSettings()
    }

    private fun onNoPermissionClick(view: View) {
        // Asks for both Bluetooth permissions at once. The callback logs only the first result,
        // and the == true comparison turns an empty result list into false.
        permissionController.requestPermissions(
            Permission.BLUETOOTH_CONNECT,
            Permission.BLUETOOTH_SCAN,
        ) { result ->
            logger.logBondedDevices(result.firstOrNull()?.isGranted == true, "bounded devices")
        }
    }

    private fun onBluetoothDisabledClick(view: View) {
        val turnOnBluetoothIntent = IntentFactory.enableBluetoothIntent()
        // The intent is started when canResolve reports true; otherwise a toast is shown.
        if (canResolve(activity, turnOnBluetoothIntent)) activity.startActivity(turnOnBluetoothIntent) else showActivityNotFound()
    }

    /**
     * The settings button, the initial placeholder listener and NO_PAIRED_DEVICES all end in
     * openBluetoothSettings.
     */
    private fun onSettingsClick(view: View) = openBluetoothSettings()

    private fun onPlaceholderClick(view: View) = openBluetoothSettings()

    /**
     * Logs the click, then opens the screen built by IntentFactory.aboutIntent.
     */
    private fun onAboutClick(view: View) {
        logger.logAboutClick()
        activity.startActivity(IntentFactory.aboutIntent(activity))
    }

    /**
     * Every settings path logs here first, so the log is written even when no activity can handle
     * the intent.
     */
    private fun openBluetoothSettings() {
        logger.logOpenBluetoothSettings()

        val bluetoothSettingIntent = IntentFactory.bluetoothSettingsIntent()
        // Same rule as the enable intent: started when canResolve returns true, otherwise the
        // error toast appears.
        if (canResolve(activity, bluetoothSettingIntent)) {
            activity.startActivity(bluetoothSettingIntent)
        } else {
            Toast.makeText(activity, R.string.error_open_bt_settings, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called only from onBluetoothDisabledClick. It uses a different message from the
     * settings-failure toast in openBluetoothSettings.
     */
    private fun showActivityNotFound() {
        Toast.makeText(activity, R.string.activity_not_found_toast, Toast.LENGTH_LONG).show()
    }
}
