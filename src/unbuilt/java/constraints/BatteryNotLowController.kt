package constraints

import model.WorkSpec
import trackers.ConstraintTracker

/**
 * A [ConstraintController] for battery not low
 *
 * @param tracker The [ConstraintTracker] to use to get the current battery state.
 */
class BatteryNotLowController(tracker: ConstraintTracker) :
    ConstraintController(tracker) {

    /**
     * Returns whether the [WorkSpec] needs battery not low
     *
     * @param workSpec The [WorkSpec] to test.
     */
    override fun matchesWorkSpec(workSpec: WorkSpec) = workSpec.constraints.requiresBatteryNotLow()

    /**
     * Reason code sent with Constrained when the tracked value is false.
     */
    override val reason = 6

    /**
     * Throws if the tracked value is null or not a Boolean.
     */
    override fun isConstrainedBy(value: Any?) = !(value as Boolean)
}
