// Stand-in for androidx.work's WorkRequest, OneTimeWorkRequest, PeriodicWorkRequest and their builders (no registry
// here serves androidx.work), not its code: a request keeps its worker class, constraints, delay and interval.
package androidx.work

import java.util.UUID
import java.util.concurrent.TimeUnit

/** A request to run [workerClass] under [constraints] after [initialDelayMillis]. */
abstract class WorkRequest(
    val workerClass: Class<out ListenableWorker>,
    val constraints: Constraints,
    val initialDelayMillis: Long,
) {
    val id: UUID = UUID.randomUUID()

    /** Builds a request; the setters return the builder itself. */
    abstract class Builder<B : Builder<B, W>, W : WorkRequest>(val workerClass: Class<out ListenableWorker>) {
        protected var constraints = Constraints.NONE
        protected var initialDelayMillis = 0L

        @Suppress("UNCHECKED_CAST")
        fun setConstraints(constraints: Constraints): B = apply { this.constraints = constraints } as B

        @Suppress("UNCHECKED_CAST")
        fun setInitialDelay(duration: Long, timeUnit: TimeUnit): B =
            apply { initialDelayMillis = timeUnit.toMillis(duration) } as B

        abstract fun build(): W
    }
}

/** Work that runs once. */
class OneTimeWorkRequest private constructor(workerClass: Class<out ListenableWorker>, constraints: Constraints, initialDelayMillis: Long) :
    WorkRequest(workerClass, constraints, initialDelayMillis) {

    class Builder(workerClass: Class<out ListenableWorker>) : WorkRequest.Builder<Builder, OneTimeWorkRequest>(workerClass) {
        override fun build() = OneTimeWorkRequest(workerClass, constraints, initialDelayMillis)
    }
}

/** Work that repeats every [repeatIntervalMillis] (at least 15 minutes, as WorkManager allows). */
class PeriodicWorkRequest private constructor(
    workerClass: Class<out ListenableWorker>,
    constraints: Constraints,
    initialDelayMillis: Long,
    val repeatIntervalMillis: Long,
) : WorkRequest(workerClass, constraints, initialDelayMillis) {

    class Builder(workerClass: Class<out ListenableWorker>, repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) :
        WorkRequest.Builder<Builder, PeriodicWorkRequest>(workerClass) {
        private val intervalMillis = maxOf(repeatIntervalTimeUnit.toMillis(repeatInterval), MIN_PERIODIC_INTERVAL_MILLIS)

        override fun build() = PeriodicWorkRequest(workerClass, constraints, initialDelayMillis, intervalMillis)
    }

    companion object {
        const val MIN_PERIODIC_INTERVAL_MILLIS = 15 * 60 * 1000L
    }
}

/** A [PeriodicWorkRequest.Builder] for worker [W]. */
inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) =
    PeriodicWorkRequest.Builder(W::class.java, repeatInterval, repeatIntervalTimeUnit)
