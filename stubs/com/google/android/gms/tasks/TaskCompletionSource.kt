// Stand-in for Play services' TaskCompletionSource (no registry here serves Play services), not its code: it ends
// its task once, here with an exception.
package com.google.android.gms.tasks

/** Completes a task of [T] once. */
class TaskCompletionSource<T> {
    private var complete = false

    /** The exception the task ended with, if it did. */
    var exception: Exception? = null
        private set

    /** Ends the task with [e]; false when it had already ended. */
    @Synchronized
    fun trySetException(e: Exception): Boolean {
        if (complete) return false
        complete = true
        exception = e
        return true
    }
}
