package constraints

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import model.WorkSpec
import state.ConstraintState
import state.TrackerListener
import trackers.ConstraintTracker
import work.Constraints

/**
 * Tracks changes of a [ConstraintTracker] and reports whether its constraint is met.
 *
 * @param tracker The [ConstraintTracker] to use to get the current state of the constraint.
 */
abstract class  ConstraintController(private val tracker: ConstraintTracker):ConstraintMonitor{

    /**
     * Gets a [Flow] of [ConstraintState] that reports every change of the tracked value.
     *
     * @param constraints The [Constraints] to monitor.
     * @return The flow of [ConstraintState].
     */
    override fun track(constraints: Constraints): Flow<ConstraintState> =
        callbackFlow {
            val listener = object : TrackerListener {
                override fun onChanged(t: Any?) {
                    val state = if(isConstrainedBy(t)) {
                        // A true result from isConstrainedBy blocks the work and reports this
                        // controller's reason code.
                        ConstraintState.Constrained(reason)
                    }else{
                        ConstraintState.Unconstrained
                    }
                    // trySend never suspends the tracker's callback. The state is dropped if the
                    // channel is closed or its buffer is full.
                    channel.trySend(state)
                }
            }
            // Registered only while the flow is collected. Each collector adds its own listener.
            tracker.addListener(listener)

            // Stop listening once the flow is closed
            awaitClose {
                tracker.removeListener(listener)
            }
        }

    /**
     * Whether the controller tracks changes for a [WorkSpec] (i.e. whether it uses any of its
     * [Constraints]).
     *
     * @param workSpec The [WorkSpec] to get the constraint controllers for.
     * @return `true` If the controller tracks changes for this work spec.
     */
    abstract override fun matchesWorkSpec(workSpec: WorkSpec):Boolean

    /**
     * @return true if `value` violates the constraint
     */
    protected abstract fun isConstrainedBy(value:Any?):Boolean

    /**
     * The reason code reported with [ConstraintState.Constrained].
     */
    protected abstract val reason:Int


    /**
     * Short-circuits, so the tracker is not read for work that does not use this constraint. Such
     * work is never reported as constrained.
     */
    override fun isConstrained(workSpec: WorkSpec) = matchesWorkSpec(workSpec) && isConstrainedBy(tracker.currentValue())
}
