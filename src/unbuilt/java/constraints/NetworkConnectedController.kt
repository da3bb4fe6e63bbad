package constraints

import android.os.Build
import model.WorkSpec
import state.NetworkState
import trackers.ConstraintTracker
import work.NetworkType

/**
 * A [ConstraintController] for NetworkType.CONNECTED
 *
 * @param tracker The [ConstraintTracker] to use to get the current network state.
 */
class NetworkConnectedController(tracker: ConstraintTracker) :
    ConstraintController(tracker) {

    /**
     * Returns whether the [WorkSpec] is enqueued as CONNECTED
     *
     * @param workSpec The [WorkSpec] to test.
     */
    override fun matchesWorkSpec(workSpec: WorkSpec) =
        workSpec.constraints.requiredNetworkType == NetworkType.CONNECTED

    /**
     * Uses the same reason code as NetworkUnmeteredController, so the code alone cannot tell the
     * two apart.
     */
    override val reason = 7

    /**
     * Throws if the tracked value is not a NetworkState.
     */
    override fun isConstrainedBy(value: Any?): Boolean  = isConstrainedByNetwork(value as NetworkState)

    protected fun isConstrainedByNetwork(value: NetworkState): Boolean {
        // From O onward, a connected but unvalidated network also blocks the work. Below O, only
        // being disconnected does.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // validated, network must be connected
            !value.isConnected || !value.isValidated
        } else {
            !value.isConnected
        }
    }
}
