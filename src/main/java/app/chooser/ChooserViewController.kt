/*
 * Connects a RecyclerView to the chooser model. bindAdapter installs a vertical linear layout and
 * a ChooserAdapter, then collects the model's state in the lifecycle owner's scope and passes each
 * emitted list to the adapter. Two animation helpers are created at construction and handed to
 * that adapter. close cancels the collection and closes both helpers.
 */
package app.chooser

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bluetooth.BtDevice
import app.chooser2.ChooserAdapter
import app.chooser2.LayoutProvider
import app.chooser2.PinnedDeviceTracker
import app.device.PinnedDeviceProvider
import chooser.animation.ChooserStatePresenter
import java.io.Closeable
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import scanning.ScanningAnimationState
import tile.TileIconMapper

class ChooserViewController(
    private val recyclerView: RecyclerView,
    private val chooserModel: PinnedDeviceController,
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val pinnedDeviceProvider: PinnedDeviceProvider,
    private val iconResolver: TileIconMapper,
    private val layoutProvider: LayoutProvider
) : Closeable {
    private var deviceCallback: (BtDevice) -> Unit = { }
    private val statePresenter: ChooserStatePresenter
    private val scanningState: ScanningAnimationState
    private var collectJob: Job? = null

    /**
     * Both helpers are built eagerly, so they exist, and are closed by close, even if bindAdapter
     * never runs.
     */
    init {
        this.statePresenter = ChooserStatePresenter(
            chooserModel,
            lifecycleOwner
        )
        this.scanningState = ScanningAnimationState(
            context,
            lifecycleOwner
        )
    }

    fun bindAdapter() {
        // An existing layout manager acts as the already-bound marker. A second call creates no
        // second adapter or collection job.
        val existingLayoutManager = recyclerView.getLayoutManager()
        if (existingLayoutManager != null) {
            return
        }
        val linearLayoutManager = LinearLayoutManager(
            recyclerView.getContext(),
            LinearLayoutManager.VERTICAL,
            false
        )
        recyclerView.setLayoutManager(linearLayoutManager)
        val chooserAdapter = ChooserAdapter(
            chooserModel = chooserModel,
            context = context,
            selectionState = PinnedDeviceTracker(
                lifecycleOwner = lifecycleOwner,
                pinnedDeviceProvider = pinnedDeviceProvider
            ),
            iconResolver = iconResolver,
            toggleThumbAnimationState = statePresenter,
            scanningAnimationState = scanningState,
            layoutProvider = layoutProvider
        )
        recyclerView.setAdapter(chooserAdapter)
        // The lifecycle scope cancels this job when the owner is destroyed. It is also stored so
        // close can stop it sooner.
        this.collectJob = lifecycleOwner.lifecycleScope.launch {
            chooserModel.state.collect {
                chooserAdapter.updateItems(it)
            }
        }
    }

    /**
     * close leaves the layout manager set, so a later bindAdapter returns early and collection is
     * not restarted.
     */
    override fun close() {
        statePresenter.close()
        scanningState.close()
        collectJob?.cancel()
        // Clearing the field makes another close skip the cancel.
        this.collectJob = null
    }
}
