package constraints

import android.os.Build
import model.WorkSpec
import state.NetworkState
import trackers.ConstraintTracker
import work.NetworkType

/**
 * A [ConstraintController] for NetworkType.UNMETERED
 *
 * @param tracker The [ConstraintTracker] to use to get the current network state.
 */
class NetworkUnmeteredController(tracker: ConstraintTracker) :
    ConstraintController(tracker) {

    /**
     * Returns whether the [WorkSpec] has UNMETERED constraint
     *
     * @param workSpec The [WorkSpec] to test.
     */
    override fun matchesWorkSpec(workSpec: WorkSpec): Boolean {
        val requiredNetworkType = workSpec.constraints.requiredNetworkType
        // && binds tighter than ||. TEMPORARILY_UNMETERED is matched only on API 30 and above, and
        // below that this controller ignores such work.
        return (requiredNetworkType == NetworkType.UNMETERED || Build.VERSION.SDK_INT >= 30 && requiredNetworkType == NetworkType.TEMPORARILY_UNMETERED)
    }

    /**
     * Uses the same reason code as NetworkConnectedController.
     */
    override val reason = 7

    /**
     * Throws if the tracked value is not a NetworkState.
     */
    override fun isConstrainedBy(value: Any?): Boolean  = isConstrainedByNetwork(value as NetworkState)

    protected fun isConstrainedByNetwork(value: NetworkState) = !value.isConnected || !value.isNotMetered
}
