// Stand-in for a shrunk notification builder of androidx.core (its NotificationCompat.Builder, under the short
// names that ClockUpdateService uses), not its code: it builds a platform Notification.
package H

import android.app.Notification
import android.content.Context

/**
 * A notification builder: [e] title, [f] text, [G] the notification whose icon and flags are set
 * directly, [k] priority, [H_3] silent (alerts only once); [c] sets or clears a flag, [a] builds.
 */
class p_2(private val context: Context, private val channelId: String) {
    var e: CharSequence? = null
    var f: CharSequence? = null
    @JvmField val G = Notification()
    var k: Int = Notification.PRIORITY_DEFAULT
    var H_3: Boolean = false

    /** Sets ([value] true) or clears [mask] in the notification's flags. */
    fun c(mask: Int, value: Boolean) {
        G.flags = if (value) G.flags or mask else G.flags and mask.inv()
    }

    /** Builds the notification. */
    @Suppress("DEPRECATION")
    fun a(): Notification {
        val builder = Notification.Builder(context, channelId)
            .setContentTitle(e)
            .setContentText(f)
            .setSmallIcon(G.icon)
            .setPriority(k)
            .setOnlyAlertOnce(H_3)
        val notification = builder.build()
        notification.flags = notification.flags or G.flags
        return notification
    }

    companion object {
        private const val MAX_CHARSEQUENCE_LENGTH = 5 * 1024

        /** [cs] cut to the longest text a notification keeps (5120 chars). */
        @JvmStatic
        fun b(cs: CharSequence?): CharSequence? =
            if (cs != null && cs.length > MAX_CHARSEQUENCE_LENGTH) cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH) else cs
    }
}
