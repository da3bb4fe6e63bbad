/*
 * Builds a vertical debug layout in code for an activity, with buttons for crashing, sending an
 * event, running acceptance tests and exporting logs and battery stats, plus event-log filter
 * checkboxes, tile preview panels and a live log view. createDebugLayout is the only public entry,
 * and it calls the private builders in the order their views appear from top to bottom. All views
 * use the one activity as context, and all coroutines run in lifecycleOwner's lifecycleScope, so
 * they stop when that lifecycle ends. Exports go through exportFileAndShare, which writes a file
 * under filesDir and opens a share intent.
 */
package app.debug

import com.valvivel.telriren.R.dimen as ResDimen
import com.valvivel.telriren.R.drawable as ResDrawable
import filters.FilterType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.battery.FusedBatteryInfo
import app.battery.scan.BatteryInfo
import app.bluetooth.BtDevice
import app.bluetooth.DeviceCategory
import app.telriren.core.FileShareIntents
import app.telriren.core.Logger
import app.telriren.core.dpToPx
import app.diagnostics2.DiagnosticTests
import app.tile.icon.TileRenderer
import com.valvivel.telriren.AppComponent
import kotlinx.coroutines.flow.MutableStateFlow
import app.events.TextEvent
import scanning.ScanningAnimationBinder
import scanning.ScanningAnimationState
import tile.TileComponents
import tile.TileData
import tile.TileIntentLauncher
import tile.TileState
import tile2.ImageTextTarget
import java.io.File

class DebugScreen(
    private val activity: Activity,
    private val lifecycleOwner: LifecycleOwner,
) {

    private fun loadLogs(logText: TextView, dumpLogsBtn: Button) {
        logText.setTextIsSelectable(true)
        logText.isVerticalScrollBarEnabled = true

        // Collects on IO until lifecycleScope is cancelled and posts each value to Main. Nothing
        // is shown when debugLogViewModel is null.
        lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val logFlow = AppComponent.component.debugLogViewModel?.logFlow ?: return@launch
            logFlow.collect {
                // The label counts every split line of the latest value, not the text after
                // reversed(). An empty log splits into one empty line and reads "Dump Logs (1)".
                val logs = it.split("\n")
                // Reversing puts the newest, last line on top: a value "a\nb\nc" shows c, b, a and
                // labels the button "Dump Logs (3)".
                val text = logs.reversed().joinToString("\n")
                withContext(Dispatchers.Main) {
                    dumpLogsBtn.text = "Dump Logs (${logs.size})"
                    logText.text = text
                }
            }

        }
    }

    /**
     * Places the touch strip, the disconnected panel and the tile renderer panel side by side,
     * with 32dp padding at left and right as in createRow.
     */
    private fun createTopRow(): View {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(
                dpToPx(32F, activity),
                0,
                dpToPx(32F, activity),
                0
            )
            addView(createTouchStrip())
            addView(createDisconnectedPanel())
            addView(createTileRendererPanel())
        }
    }

    /**
     * A 64dp wide strip as tall as its row, bound to a ScanningAnimationState tied to
     * lifecycleOwner. It is updated once when built with a second argument of false, and again
     * with true on each tap.
     */
    private fun createTouchStrip(): View {
        val view = View(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                dpToPx(64F, activity), LinearLayout.LayoutParams.MATCH_PARENT
            )
        }

        val scanningAnimationState = ScanningAnimationState(activity, lifecycleOwner)
        val binder = ScanningAnimationBinder(scanningAnimationState, view)
        binder.update(true, false)

        view.setOnClickListener {
            binder.update(true, true)
        }
        return view
    }

    /**
     * Shows the tile icon above a "Disconnected" label and drives both through ImageTextTarget and
     * TileComponents. TileComponents gets the app component, the lifecycle scope and an intent
     * launcher built from the component's intentProvider.
     */
    private fun createDisconnectedPanel(): View {
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        val imageView = ImageView(activity).apply {
            setImageResource(ResDrawable.tileIcon)
        }
        val textView = TextView(activity).apply {
            gravity = Gravity.CENTER
            text = "Disconnected"
        }
        column.addView(imageView, LinearLayout.LayoutParams(dpToPx(48F, activity), LinearLayout.LayoutParams.WRAP_CONTENT))
        column.addView(textView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT))

        val view = ImageTextTarget(imageView, textView)

        val intentLauncher = TileIntentLauncher(activity, AppComponent.component.intentProvider)
        val tileComponents = TileComponents(
            component = AppComponent.component,
            view = view,
            scope = lifecycleOwner.lifecycleScope,
            intentLauncher = intentLauncher
        )
        imageView.setOnClickListener {
            tileComponents.stop()
        }
        // Returning false leaves the long press unconsumed, so the click listener can also fire on
        // release and call stop() a second time.
        imageView.setOnLongClickListener {
            tileComponents.stop()
            false
        }
        return column
    }


    /**
     * Builds a TileRenderer from fixed sample data: an active tile with the tile icon, and a
     * computer device named "name" whose battery info is built from 1f, 1f and whose three update
     * times are the build time. Both values sit in MutableStateFlows that nothing here changes
     * later.
     */
    private fun createTileRendererPanel(): View {
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        val imageView = ImageView(activity).apply {
            setImageResource(ResDrawable.tileIcon)
        }
        val textView = TextView(activity).apply {
            gravity = Gravity.CENTER
            text = "Tile Rendeder Debug"
        }
        column.addView(imageView, LinearLayout.LayoutParams(dpToPx(48F, activity), LinearLayout.LayoutParams.WRAP_CONTENT))
        column.addView(textView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT))


        val tileState = MutableStateFlow(
            TileData(
                title = "TileRenderer Debug",
                subtitle = "SubTitle",
                tileViewState = TileState.ACTIVE,
                icon = ResDrawable.tileIcon
            )
        )

        val btStateFlow = MutableStateFlow(
            FusedBatteryInfo(
                device = BtDevice("name", "addr", DeviceCategory.COMPUTER),
                battery =  BatteryInfo(1f, 1f),
                leftUpdateTime = System.currentTimeMillis(),
                rightUpdateTime = System.currentTimeMillis(),
                caseUpdateTime = System.currentTimeMillis(),
            )
        )
        val iconRenderer = TileRenderer(tileState, activity.resources, btStateFlow)
        bindTileRender(iconRenderer, imageView, textView)
        return column
    }


    /**
     * Starts from the renderer's progress and battery frames and shows the fade animation's frame.
     * Each tap raises progress by 0.05, capped at 1, so about twenty taps reach the end; the label
     * shows progress times 100, cut to a whole number. Frames are set again after each progress
     * change, so the bitmap is taken from the current renderer frames.
     */
    private fun bindTileRender(
        iconRenderer: TileRenderer,
        imageView: ImageView,
        textView: TextView
    ) {
        var counter = 0f
        val animation = iconRenderer.createFadeAnimation()
        animation.setFrames(iconRenderer.progressRenderer.frame(), iconRenderer.batteryRenderer.frame())
        imageView.setImageBitmap(animation.frame().bitmap)
        imageView.setOnClickListener {
            counter += 0.05f
            counter = counter.coerceAtMost(1f)
            animation.setProgress(counter)
            textView.text = (counter * 100).toInt().toString()
            animation.setFrames(iconRenderer.progressRenderer.frame(), iconRenderer.batteryRenderer.frame())
            imageView.setImageBitmap(animation.frame().bitmap)
        }
    }


    /**
     * Without fileProviderAuthorities it only logs and returns, writing no file. Otherwise it
     * writes text to fileName under filesDir, replacing any earlier file of that name, and then
     * starts the share intent built for that file and authority.
     */
    private fun exportFileAndShare(fileName: String, text: String) {
        val fileProviderAuthorities =
            AppComponent.component.env.fileProviderAuthorities ?: return Logger.log("No 'fileProviderAuthorities' provided!")
        val file = File(activity.filesDir, fileName).apply { writeText(text) }

        val intent = FileShareIntents.createShareIntent(activity, file, fileProviderAuthorities)
        activity.startActivity(intent)
    }



    /**
     * Each click starts a new run in lifecycleScope; a run already going is not stopped, and both
     * runs update the same label.
     */
    @SuppressLint("SetTextI18n")
    private fun createAcceptanceButton(): View {
        return Button(activity).apply {
            this.text = "Acceptance Tests"
            setOnClickListener {
                this.text = "Acceptance Tests (Started)"
                // Runs the tests one after another on IO, off the main thread, while the labels
                // are set on the main thread. Success maps to null and is dropped, so failures
                // holds only failures, each wrapping its cause with the test name. A failure does
                // not stop later tests.
                lifecycleOwner.lifecycleScope.launch {
                    val failures = DiagnosticTests
                        .tests
                        .mapNotNull {test->
                            this@apply.text = "Acceptance Tests -> ${test.name}"
                            withContext(Dispatchers.IO) { test.action() }.fold(
                                onSuccess = {
                                    null
                                },
                                onFailure = {
                                    RuntimeException("${test.name} failed!", it)
                                }
                            )
                        }
                    // Only the first failure is shown and logged, and the rest are dropped. If
                    // tests A and B both fail, the label reads "Acceptance Tests -> Failure: 'A
                    // failed!'", since the message comes from the wrapper, not the cause.
                    val first = failures.firstOrNull()
                    if(first != null) {
                        this@apply.text = "Acceptance Tests -> Failure: '${first.message}'"
                        Log.e("Acceptance Tests", "Acceptance test failure!", first)
                        first.printStackTrace()

                    }else{
                        this@apply.text = "Acceptance Tests -> DONE!"
                    }
                }
            }

        }
    }

    /**
     * Makes one checkbox per FilterType, in declaration order, on a white padded column. Each box
     * starts at the state eventLog reports and writes every change straight back with setEnabled.
     */
    private fun createFilterCheckboxes(): View {
        val filterStore = AppComponent.component.eventLog
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            val padding = dpToPx(16F, activity)
            setPadding(padding, padding, padding, padding)
        }
        FilterType.values().forEach { filter ->
            val checkbox = AppCompatCheckBox(activity).apply {
                text = filter.name
                isChecked = filterStore.isEnabled(filter)
                setOnCheckedChangeListener { _, isChecked->
                    filterStore.setEnabled(filter, isChecked)

                }
            }
            layout.addView(checkbox, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        return layout
    }

    /**
     * Serialises the core battery stats to JSON on the main thread at click time and shares them
     * as stats.json.
     */
    private fun createDumpBatteryButton(): View {
        return Button(activity).apply {
            text = "dump battery events"
            setOnClickListener {
                val json = AppComponent.component.core.batteryStats().toJson()
                exportFileAndShare("stats.json", json)
            }
        }
    }

    /**
     * Adds the views left to right in argument order, with 32dp padding at left and right; views
     * without layout params get the LinearLayout defaults.
     */
    private fun createRow(vararg views: View): View {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(
                dpToPx(32F, activity),
                0,
                dpToPx(32F, activity),
                0
            )
            views.forEach { aView->
                addView(aView)
            }
        }
    }

    /**
     * Returns the whole debug screen as one vertical layout, in this order from the top: crash
     * button, send-to-wear button, acceptance tests, filter checkboxes, the top row, the dump row
     * and the log text. Views added with btnHeight get a fixed height, and the rest wrap their
     * content.
     */
    @SuppressLint("CheckResult")
    fun createDebugLayout(): View {
        val rootLayout = object : LinearLayout(activity) {
            // Back finishes this activity and starts the main intent, returning true so the key
            // goes no further; other keys fall through to LinearLayout.
            override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    this@DebugScreen.activity.apply {
                        finish()
                        startActivity(AppComponent.component.intentProvider.mainIntent(this))
                    }
                    return true
                }
                return super.onKeyUp(keyCode, event)
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
            // A view gets onKeyUp only while it holds focus.
            isFocusableInTouchMode = true
            requestFocus()
        }

        val btnHeight =  activity.resources.getDimension(ResDimen.buttonSize).toInt()
        val textView = TextView(activity)
        val dumpLogsBtn = Button(activity).apply {
            text = "Dump logs"
        }
        val button = Button(activity).apply {
            text = "Crash-test!"
            setOnClickListener {
                // Thrown on the main thread from a click, so nothing here catches it and the app
                // crashes.
                throw RuntimeException("Crash-test!")
            }
        }
        rootLayout.addView(button, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            btnHeight
        ))

        val sendToWearBtn = Button(activity).apply {
            text = "event -> wear!"
            setOnClickListener {
                val eventStream = AppComponent.component.core.eventStream()
                // Sends a TextEvent carrying the phone's current time in milliseconds through the
                // core event stream.
                eventStream.send(TextEvent(
                    "Time on phone: ${System.currentTimeMillis()}!"
                ))
            }
        }
        rootLayout.addView(sendToWearBtn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            btnHeight
        ))

        val acceptanceTestButton = createAcceptanceButton()

        rootLayout.addView(acceptanceTestButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        val filterCheckboxes = createFilterCheckboxes()

        rootLayout.addView(filterCheckboxes, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        rootLayout.addView(createTopRow(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // Exports the latest raw log value rather than the displayed text. Does nothing when
        // debugLogViewModel is null.
        dumpLogsBtn.setOnClickListener {
            val text = AppComponent.component.debugLogViewModel?.logFlow
                ?.value ?: return@setOnClickListener
            exportFileAndShare( "debug.log", text)
        }
        rootLayout.addView(createRow(dumpLogsBtn, createDumpBatteryButton()), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            btnHeight
        ))
        // Runs after dumpLogsBtn exists, because the collector rewrites that button's label with
        // each new log value.
        loadLogs(textView, dumpLogsBtn)

        rootLayout.addView(textView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))


        return rootLayout
    }
}
