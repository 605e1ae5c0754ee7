package app.widget.render

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import org.apache.tika.sax.b_2

/**
 * Notification channels and builders of the two ongoing notifications: the Now Bar
 * (TestNowBarService) and the live match (MatchLiveNotificationService). Both channels are
 * low-importance, silent and without vibration.
 */
object NotificationHelper {
    /** The Now Bar's channel. */
    const val NOW_BAR_CHANNEL_ID = "now_bar_channel_v2"

    /** The Now Bar's earlier channel, replaced so the quiet settings take effect. */
    const val OLD_NOW_BAR_CHANNEL_ID = "now_bar_channel"

    /** The live match channel. */
    const val MATCH_CHANNEL_ID = "match_live_channel"

    /** A builder on the Now Bar's channel. */
    @JvmStatic
    fun notificationBuilder(context: Context): Notification.Builder = Notification.Builder(context, NOW_BAR_CHANNEL_ID)

    /** Deletes the Now Bar's earlier channel. */
    @JvmStatic
    fun deleteOldChannel(manager: NotificationManager) = manager.deleteNotificationChannel(OLD_NOW_BAR_CHANNEL_ID)

    /** The Now Bar's channel ("the upcoming prayer", low importance), not yet registered. */
    @JvmStatic
    fun newChannel(): NotificationChannel = b_2.c(NOW_BAR_CHANNEL_ID)

    @JvmStatic
    fun setChannelDescription(channel: NotificationChannel) {
        channel.description = "الصلاة القادمة والوقت المتبقي"
    }

    @JvmStatic
    fun disableChannelVibration(channel: NotificationChannel) {
        channel.enableVibration(false)
        channel.vibrationPattern = null
    }

    @JvmStatic
    fun disableChannelSound(channel: NotificationChannel) = channel.setSound(null, null)

    /** The live match channel (low importance), not yet registered. */
    @JvmStatic
    fun createPlainChannel(): NotificationChannel =
        NotificationChannel(MATCH_CHANNEL_ID, "المباريات المباشرة", NotificationManager.IMPORTANCE_LOW)

    /** Gives the live match channel its description and turns its vibration off before it is registered. */
    @JvmStatic
    fun createChannelSafely(channel: NotificationChannel) {
        channel.description = "نتيجة المباراة الجارية أو القادمة"
        disableChannelVibration(channel)
    }

    /** A builder on the live match channel. */
    @JvmStatic
    fun createBuilder(context: Context): Notification.Builder = Notification.Builder(context, MATCH_CHANNEL_ID)
}
