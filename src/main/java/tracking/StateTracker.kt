package tracking

import common.Defaults

/** Tracks a state that can be reset. */
interface StateTracker {
    fun needsReset(): Boolean

    fun setState(state: TrackerState, defaults: Defaults)
}
