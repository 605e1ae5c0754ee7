/*
 * Runs a foreground service that keeps one ongoing notification describing a single match taken
 * from stored JSON. onCreate sets the shared isRunning flag and, on Android O and later, prepares
 * and registers a notification channel. It then passes the result of findCurrentMatch to
 * buildNotification for startForeground, and posts tickRunnable on the main-thread handler.
 * findCurrentMatch reads the all_matches array from HomeWidgetPreferences and prefers a live or
 * half-time entry over a later match today. buildNotification turns the chosen object into title
 * and text, using parseDate for kickoff times, and onDestroy clears the flag and removes the
 * pending runnable.
 */
package com.bravovel.widget

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.log.WidgetHelpers
import org.apache.tika.sax.b_2
import org.json.JSONArray
import org.json.JSONObject
import app.widget.render.NotificationHelper
import app.widget.WidgetTask
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MatchLiveNotificationService : Service() {

    /**
     * Main-looper handler on which tickRunnable is posted; onDestroy removes callbacks from this
     * same handler, so posts made through another handler would not be cancelled there.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private val tickRunnable = WidgetTask(this, 15)

    companion object {
        // Lives in the companion, so it reflects the last onCreate or onDestroy of any instance,
        // not a count of running services.
        var isRunning = false

        // Tries the patterns in order and returns the first successful parse, or null when all
        // three fail. A value with fractional seconds and a trailing Z fails the first pattern at
        // the dot and is read by the second. Each formatter is set to UTC, which applies to the
        // two patterns with a literal 'Z'.
        fun parseDate(s: String): Date? {
            val formats = listOf(
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
            )
            for (f in formats) {
                try {
                    // A new formatter per attempt, so no SimpleDateFormat instance, which is not
                    // thread-safe, is shared between calls.
                    return SimpleDateFormat(f, Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.parse(s)
                } catch (_: Exception) {}
            }
            return null
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again and rebuilds the notification from the stored matches.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        isRunning = true

        // Notification channels exist only from API 26; older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            b_2.l()

            val channel = NotificationHelper.createPlainChannel()

            b_2.m(channel)

            b_2.D(channel)

            b_2.y(channel)

            NotificationHelper.createChannelSafely(channel)

            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }

        // With an empty match object, every field falls back to its default: the scores are null,
        // the time is empty and the status is FIXTURE. The title is then three dashes separated by
        // double spaces, and the text is a space followed by a dash.
        startForeground(997, buildNotification(findCurrentMatch()))
        // The first run of tickRunnable is queued only after the foreground notification has been
        // posted.
        handler.post(tickRunnable)
    }

    override fun onDestroy() {
        isRunning = false
        // After removal, no queued run of tickRunnable fires on this handler once the service is
        // gone.
        handler.removeCallbacks(tickRunnable)
        super.onDestroy()
    }

    fun buildNotification(match: JSONObject): Notification {
        val homeTeam = match.optString("home_team", "—")
        val awayTeam = match.optString("away_team", "—")
        // isNull is true both for a missing key and for a JSON null, so a score stays null unless
        // a value is present; optInt then yields 0 for text that is not a number.
        val homeScore = if (match.isNull("home_score")) null else match.optInt("home_score")
        val awayScore = if (match.isNull("away_score")) null else match.optInt("away_score")
        val status    = match.optString("status", "FIXTURE")
        val gameTime  = match.optString("game_time", "")
        val matchTime = match.optString("match_time", "")

        // النتيجة أو وقت المباراة في نص صغير
        val scoreText = when {
            // With both scores present the text is, for example, "2 - 1". Otherwise it shows the
            // kickoff time, and an empty or unparsable match_time yields a dash.
            homeScore != null && awayScore != null -> "$homeScore - $awayScore"
            else -> {
                if (matchTime.isNotEmpty()) {
                    try {
                        val date = parseDate(matchTime)
                        if (date != null) {
                            // The UTC instant is shown in Asia/Riyadh time, which is UTC+3, so a
                            // kickoff at 15:00 UTC prints as 18:00.
                            val fmt = SimpleDateFormat("HH:mm", Locale("ar")).apply {
                                timeZone = TimeZone.getTimeZone("Asia/Riyadh")
                            }
                            fmt.format(date)
                        } else "—"
                    } catch (e: Exception) { "—" }
                } else "—"
            }
        }

        // الحالة
        val statusText = when (status) {
            "LIVE"     -> if (gameTime.isNotEmpty()) "مباشر$gameTime'" else " مباشر"
            "HT"       -> "⏸ استراحة"
            "FINISHED" -> "✅ انتهت"
            else       -> " $scoreText"
        }

        // العنوان: فريقين + نتيجة
        val titleText = "$homeTeam  $scoreText  $awayTeam"


        // Kept as a variable because the API 36 block below may add to the builder before build is
        // called.
        val builder = NotificationHelper.createBuilder(this)
            .setSmallIcon(R.drawable.ic_stat_matchwidget)
            .setContentTitle(titleText)
            .setContentText(statusText)
            .setSubText("المباريات المباشرة")
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setShowWhen(false)
            .setStyle(Notification.BigTextStyle().bigText(statusText).setBigContentTitle(titleText))

        // The promoted-ongoing calls are reached by reflection from API level 36. A missing method
        // or a failed invocation is logged, and the notification is then built without that
        // request.
        if (Build.VERSION.SDK_INT >= 36) {
            try {
                val notificationManager = getSystemService(NotificationManager::class.java)
                // A result that is not a Boolean counts as false, so the promotion request is made
                // only when the manager reports true.
                val canPost = notificationManager.javaClass
                    .getMethod("canPostPromotedNotifications")
                    .invoke(notificationManager) as? Boolean ?: false

                if (canPost) {
                    Notification.Builder::class.java
                        .getMethod("setRequestPromotedOngoing", java.lang.Boolean.TYPE)
                        .invoke(builder, true)
                }
            } catch (e: Exception) {
                WidgetHelpers.logError("error: ", e.message, "MatchLive")
            }
        }

        return builder.build()
    }

    // البحث عن أول مباراة LIVE أو أول مباراة لاحقة اليوم
    fun findCurrentMatch(): JSONObject {
        // Malformed stored JSON, or an array element that is not an object, ends in an empty
        // object instead of an exception.
        return try {
            val prefs   = getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            // With no stored list, the empty object makes buildNotification fall back to its
            // defaults.
            val allJson = prefs.getString("all_matches", null) ?: return JSONObject()
            val arr     = JSONArray(allJson)

            // أولاً نبحث عن LIVE
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                // First pass: the first LIVE or HT entry in array order wins, whatever its time.
                if (m.optString("status") == "LIVE" || m.optString("status") == "HT") return m
            }

            // ثانياً نبحث عن أول مباراة لاحقة من اليوم
            val today = Calendar.getInstance()
            for (i in 0 until arr.length()) {
                val m        = arr.getJSONObject(i)
                val matchTime = m.optString("match_time", "")
                // Entries without a parsable match_time are skipped in the second pass.
                val date     = parseDate(matchTime) ?: continue
                val cal      = Calendar.getInstance().apply { time = date }
                // Only the day of year is compared, in the device's time zone, and the kickoff
                // must still be ahead of now. The first such entry in array order is returned,
                // which need not be the soonest.
                if (cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) && date.after(today.time)) {
                    return m
                }
            }

            // Neither pass matched, so the empty object is returned.
            JSONObject()
        } catch (_: Exception) {
            JSONObject()
        }
    }
}
