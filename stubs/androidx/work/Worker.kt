// Stand-in for androidx.work's ListenableWorker, Worker and WorkerParameters (no registry here serves
// androidx.work), not its code: the WorkManager stand-in builds a worker by its (Context, WorkerParameters)
// constructor and calls doWork().
package androidx.work

import android.content.Context
import java.util.UUID

/** What WorkManager hands a worker: the id of the request it runs for. */
class WorkerParameters(val id: UUID)

/** A unit of background work, with the outcomes it reports. */
abstract class ListenableWorker(appContext: Context, workerParams: WorkerParameters) {
    val applicationContext: Context = appContext.applicationContext ?: appContext

    val id: UUID = workerParams.id

    /** How a run ended: success, failure, or retry later. */
    sealed class Result {
        object Success : Result()
        object Failure : Result()
        object Retry : Result()

        override fun toString(): String = javaClass.simpleName

        companion object {
            @JvmStatic fun success(): Result = Success
            @JvmStatic fun failure(): Result = Failure
            @JvmStatic fun retry(): Result = Retry
        }
    }
}

/** A worker whose work runs synchronously in [doWork]. */
abstract class Worker(context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {
    abstract fun doWork(): Result
}
