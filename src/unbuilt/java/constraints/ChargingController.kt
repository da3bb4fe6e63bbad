package constraints

import model.WorkSpec
import trackers.ChargingTracker

/**
 * A [ConstraintController] for charging constraint
 *
 * @param tracker The [ChargingTracker] to use to get the current charging status.
 */
class ChargingController(tracker: ChargingTracker) :
    ConstraintController(tracker) {

    /**
     * Returns whether the [WorkSpec] needs charging
     *
     * @param workSpec The [WorkSpec] to test.
     */
    override fun matchesWorkSpec(workSpec: WorkSpec) = workSpec.constraints.requiresCharging()

    /**
     * Reason code sent with Constrained when the tracked value is false.
     */
    override val reason = 5

    /**
     * Throws if the tracked value is null or not a Boolean.
     */
    override fun isConstrainedBy(value: Any?): Boolean = !(value as Boolean)
}
