package constraints

import model.WorkSpec
import trackers.ConstraintTracker

/**
 * A [ConstraintController] for StorageNotLow constraint
 *
 * @param tracker The [ConstraintTracker] to use to get the current storage status.
 */
class StorageNotLowController(tracker: ConstraintTracker) :
    ConstraintController(tracker) {

    /**
     * Returns whether the [WorkSpec] needs storage not low
     *
     * @param workSpec The [WorkSpec] to test.
     */
    override fun matchesWorkSpec(workSpec: WorkSpec) = workSpec.constraints.requiresStorageNotLow()

    /**
     * Reason code sent with Constrained when the tracked value is false.
     */
    override val reason = 9

    /**
     * Throws if the tracked value is null or not a Boolean.
     */
    override fun isConstrainedBy(value: Any?) = !(value as Boolean)
}
