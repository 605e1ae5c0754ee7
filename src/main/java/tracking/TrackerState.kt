package tracking

/** The states of a [StateTracker]. */
enum class TrackerState { Initial }
