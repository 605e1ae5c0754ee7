package handlers

import android.os.Handler
import com.bravovel.widget.TestNowBarService
import kotlin.jvm.internal.Ref

/**
 * Waits on the main thread for the Now Bar service to reach the state a start or stop asked for:
 * checks TestNowBarService.isActive, and re-posts itself every [INTERVAL_MS] until the state
 * equals [expectRunning] or [MAX_ATTEMPTS] checks have passed, then hands the state it saw to
 * [callback]. [attempts] counts the checks made.
 */
class DelayedResultRunnable(
    private val expectRunning: Boolean,
    private val callback: (Boolean) -> Unit,
    private val attempts: Ref.IntRef,
    private val handler: Handler
) : Runnable {
    override fun run() {
        val running = TestNowBarService.isActive
        if (running == expectRunning || attempts.element >= MAX_ATTEMPTS) {
            callback(running)
        } else {
            attempts.element++
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    companion object {
        const val INTERVAL_MS = 100L
        const val MAX_ATTEMPTS = 20
    }
}
