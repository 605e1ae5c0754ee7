// Stand-in for androidx.work's WorkManager and ExistingPeriodicWorkPolicy (no registry here serves androidx.work),
// not its code: it keeps in memory what is enqueued, and runs a one-time request's worker at once.
package androidx.work

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import java.util.UUID

/** What to do when unique periodic work of the same name already exists. */
enum class ExistingPeriodicWorkPolicy {
    /** Leave the existing work as it is and drop the new request. */
    KEEP,
    /** Put the new request's parameters in place of the existing ones. */
    UPDATE,
}

/**
 * Keeps the work the app enqueues: [uniquePeriodicWork] by name, [enqueued] in order, and the outcome of each run
 * in [results]. A one-time request runs its worker at once on the calling thread; [run] plays any request's run.
 */
class WorkManager private constructor(private val context: Context) {
    private val periodic = LinkedHashMap<String, PeriodicWorkRequest>()
    private val requests = ArrayList<WorkRequest>()
    private val outcomes = LinkedHashMap<UUID, ListenableWorker.Result>()

    /** Unique periodic work by name. */
    val uniquePeriodicWork: Map<String, PeriodicWorkRequest> @Synchronized get() = LinkedHashMap(periodic)

    /** Every request passed to [enqueue], oldest first. */
    val enqueued: List<WorkRequest> @Synchronized get() = requests.toList()

    /** The outcome of each run, by request id. */
    val results: Map<UUID, ListenableWorker.Result> @Synchronized get() = LinkedHashMap(outcomes)

    /** Enqueues [request]; a one-time request runs now. */
    fun enqueue(request: WorkRequest) {
        synchronized(this) { requests.add(request) }
        if (request is OneTimeWorkRequest) run(request)
    }

    /** Keeps [request] under [uniqueWorkName], or per [existingPeriodicWorkPolicy] when the name is taken. */
    @Synchronized
    fun enqueueUniquePeriodicWork(uniqueWorkName: String, existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        if (existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP && periodic.containsKey(uniqueWorkName)) return
        periodic[uniqueWorkName] = request
    }

    /** Builds the request's worker by its (Context, WorkerParameters) constructor and runs doWork(); a throw is a failure. */
    fun run(request: WorkRequest): ListenableWorker.Result {
        val result = try {
            val worker = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.id))
            (worker as Worker).doWork()
        } catch (e: Exception) {
            Log.e("WorkManager", "Work ${request.workerClass.name} failed", e)
            ListenableWorker.Result.failure()
        }
        synchronized(this) { outcomes[request.id] = result }
        return result
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: WorkManager? = null

        /** The WorkManager of [context]'s application. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
