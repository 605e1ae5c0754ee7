package app.widget.render

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.RemoteViews
import app.log.WidgetHelpers
import com.bravovel.widget.R
import styling.WidgetStyler
import java.util.Calendar

/**
 * Prayer widget provider.
 * Renders prayer times into a widget layout using bitmap-based text rendering,
 * with a day-of-week icon, configurable fonts and styling based on the selected widget style.
 */
class PrayerWidgetProvider2 : AppWidgetProvider() {

    /**
     * Each id is updated on its own. updateWidget catches its own exceptions, so one failing
     * instance does not stop the rest.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Iterate through each widget and update it
        for (appWidgetId in appWidgetIds) {
            PrayerWidgetContent.updateWidget(appWidgetId, appWidgetManager, context)
        }
    }
}

internal object PrayerWidgetContent {
    private const val ZERO_VALUE = 0

    // ----------------------------------------------------------------
    // Helper Methods for Drawing
    // ----------------------------------------------------------------

    /**
     * Converts a string of Western digits (0-9) to their Eastern Arabic equivalents (٠-٩).
     */
    fun toArabicDigits(s: String): String {
        val easternDigits = mapOf(
            '0' to '٠', '1' to '١', '2' to '٢', '3' to '٣', '4' to '٤',
            '5' to '٥', '6' to '٦', '7' to '٧', '8' to '٨', '9' to '٩'
        )
        // Characters other than 0-9 pass through unchanged, e.g. "12:05" becomes "١٢:٠٥" with the
        // colon kept.
        return s.map { easternDigits[it] ?: it }.joinToString("")
    }

    /**
     * Creates a bitmap containing the main digital clock time, suitable for displaying
     * behind other widget elements.
     * Applies a bottom-up fade effect using a linear gradient shader and [PorterDuff.Mode.DST_IN].
     */
    fun createTimeBitmap(
        sizeSp: Float,
        color: Int,
        context: Context,
        typeface: Typeface?,
        text: String,
    ): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            WidgetHelpers.applyTextStyle(context, TypedValue.COMPLEX_UNIT_SP, sizeSp, this, typeface)
            textAlign = Paint.Align.CENTER
            this.color = color
        }
        val fm = paint.fontMetrics
        // Adds a 20px horizontal and 10px vertical margin. The floor of 10 keeps createBitmap from
        // getting a zero size for empty text, which it rejects.
        val width = (paint.measureText(text) + 20).toInt().coerceAtLeast(10)
        val height = (fm.descent - fm.ascent + 10).toInt().coerceAtLeast(10)

        val target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = WidgetHelpers.createCanvas(target, "createBitmap(...)", target)
        // With CENTER alignment, x is the glyph centre. The baseline is set so the
        // ascent-to-descent box sits centred vertically, since ascent is negative.
        canvas.drawText(
            text,
            width / 2f,
            height / 2f - (fm.ascent + fm.descent) / 2f,
            paint
        )

        // The gradient runs from transparent at the bottom edge to opaque at the top. With DST_IN
        // the drawn text keeps only the gradient's alpha, so it fades out downward. This must be
        // drawn after the text.
        val fadePaint = WidgetHelpers.createShaderPaint(
            Paint.ANTI_ALIAS_FLAG,
            LinearGradient(
                0f, height.toFloat(), 0f, 0f,
                Color.argb(0, 255, 255, 255),
                Color.argb(255, 255, 255, 255),
                Shader.TileMode.CLAMP
            )
        ).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fadePaint)
        return target
    }

    /**
     * Creates a standard text bitmap for prayer names or times.
     */
    fun createPrayerBitmap(sizeSp: Float, color: Int, context: Context, typeface: Typeface?, text: String): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            WidgetHelpers.applyTextStyle(context, TypedValue.COMPLEX_UNIT_SP, sizeSp, this, typeface)
            textAlign = Paint.Align.CENTER
        }

        val pad = 10
        // 10px padding each side horizontally; the height is based on textSize rather than font
        // metrics. Empty text still yields a 20px-wide bitmap.
        val w = paint.measureText(text) + pad * 2
        val h = paint.textSize + pad

        val target = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = WidgetHelpers.createCanvas(target, "createBitmap(...)", target)

        val yPos = (h / 2f - (paint.descent() + paint.ascent()) / 2)
        paint.color = color
        // The shader is cleared so that the plain color is what gets drawn.
        paint.shader = null
        canvas.drawText(text, w / 2f, yPos, paint)
        return target
    }

    // ----------------------------------------------------------------
    // Time Formatting Helper
    // ----------------------------------------------------------------

    /**
     * Formats a raw 24-hour time string (HH:mm) to 12-hour format with an Arabic period
     * suffix, or keeps it unchanged, based on user preference.
     *
     * @param time The raw time string to format.
     * @param use12h Whether to use 12-hour format.
     * @return The formatted time string, or "--:--" when no time is available.
     */
    fun formatTwelveHour(time: String?, use12h: Boolean): String {
        // Null, empty and the "--:--" placeholder all return the placeholder.
        if (time.isNullOrEmpty() || time == "--:--") return "--:--"
        return try {
            if (use12h) {
                // "13:45" becomes "1:45" with the second suffix, and "00:10" becomes "12:10" with
                // the first suffix (hours 0-11). The hour is not zero-padded and the minutes are
                // kept as given. A string without a colon or with a non-numeric hour throws and is
                // returned unchanged.
                val parts = time.split(":")
                val h = parts[0].toInt()
                val m = parts[1]
                val period = if (h >= 12) "م" else "ص"
                var hr = h % 12
                if (hr == 0) hr = 12
                "$hr:$m $period"
            } else time
        } catch (_: Exception) {
            time
        }
    }

    // ----------------------------------------------------------------
    // Data Retrieval Helper
    // ----------------------------------------------------------------

    /**
     * Retrieves the prayer time for a specific prayer and widget style from SharedPreferences.
     *
     * @param prefs The SharedPreferences instance.
     * @param prayer The prayer name (fajr, dhuhr, etc.).
     * @param style The selected widget style.
     * @return The retrieved prayer time string.
     */
    fun getPrayerTime(prefs: SharedPreferences, prayer: String, style: String): String {
        // Lookup order is the style-specific raw key, then "<prayer>_raw", then the plain prayer
        // key. The last elvis covers the nullable return type.
        return prefs.getString("prayerF_${prayer}_raw_$style", null)
            ?: prefs.getString("${prayer}_raw", null)
            ?: prefs.getString(prayer, "--:--")
            ?: "--:--"
    }

    /**
     * Main method to update a prayer widget instance.
     * It fetches all required settings and data, renders colored text to Bitmaps,
     * and updates the widget's ImageViews.
     *
     * @param appWidgetId The ID of the widget instance to update.
     * @param appWidgetManager The AppWidgetManager instance.
     * @param context The context.
     */
    fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
        // Any exception is only printed. updateAppWidget is then never reached and the widget
        // keeps its previous content.
        try {
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            WidgetStyler.applyStyle(context, views)

            // Get Settings
            val selectedStyle = prefs.getString("myWidgetStyle", "default") ?: "default"
            val dayStyle = prefs.getString("myWidget_dayStyle", "default") ?: "default"
            val dayOffset = prefs.getInt("myWidget_dayOffset", ZERO_VALUE)
            val hexValue = prefs.getString("myWidget_textColor", null)
            val textColor =
                if (hexValue.isNullOrBlank()) Color.WHITE else try {
                    // Parsed through Long so 8-digit ARGB values above Int.MAX_VALUE fit; toInt
                    // keeps the low 32 bits ("FFFFFFFF" gives -1, white). A 6-digit value gives
                    // alpha 0.
                    java.lang.Long.parseLong(hexValue, 16).toInt()
                } catch (_: Exception) {
                    Color.WHITE
                }

            val prayerNameSize = prefs.getFloat("myWidget_prayerNameSize", 14f)
            val prayerTimeSize = prefs.getFloat("myWidget_prayerTimeSize", 18f)
            val prayerFont = prefs.getString("myWidget_prayerFontFamily", "widget_font3") ?: "widget_font3"
            val timeFont = prefs.getString("myWidget_timeFontFamily", "widget_font3") ?: "widget_font3"
            // Resolved once and reused for all five rows.
            val prayerTypeface = FontRegistry.getTypeface(context, prayerFont)
            val timeTypeface = FontRegistry.getTypeface(context, timeFont)
            val use12h = prefs.getBoolean("global_use12h", true)
            val numberFormat = prefs.getString("myWidget_numberFormat", "western") ?: "western"

            val fajr = getPrayerTime(prefs, "fajr", selectedStyle)
            val dhuhr = getPrayerTime(prefs, "dhuhr", selectedStyle)
            val asr = getPrayerTime(prefs, "asr", selectedStyle)
            val maghrib = getPrayerTime(prefs, "maghrib", selectedStyle)
            val isha = getPrayerTime(prefs, "isha", selectedStyle)

            // Day Icon
            val calendar = Calendar.getInstance()
            // The offset, which may be negative, shifts only the day icon. The clock below reads a
            // fresh Calendar without it.
            calendar.add(Calendar.DAY_OF_YEAR, dayOffset)
            val calDay = calendar.get(Calendar.DAY_OF_WEEK)

            // An unrecognised dayStyle uses the last branch. In "fff", Sunday comes from the else
            // arm. The last branch uses the day_mon_1 variant for Monday.
            val dayRes = when (dayStyle) {
                "dayss" -> when (calDay) {
                    Calendar.SATURDAY -> R.drawable.day_sat_2
                    Calendar.SUNDAY -> R.drawable.day_sun_2
                    Calendar.MONDAY -> R.drawable.day_mon_2
                    Calendar.TUESDAY -> R.drawable.day_tue_2
                    Calendar.WEDNESDAY -> R.drawable.day_wed_2
                    Calendar.THURSDAY -> R.drawable.day_thu_2
                    Calendar.FRIDAY -> R.drawable.day_fri_2
                    else -> R.drawable.day_generic_2
                }
                "fff" -> when (calDay) {
                    Calendar.SATURDAY -> R.drawable.day_sat
                    Calendar.MONDAY -> R.drawable.day_mon
                    Calendar.TUESDAY -> R.drawable.day_tue
                    Calendar.WEDNESDAY -> R.drawable.day_wed
                    Calendar.THURSDAY -> R.drawable.day_thu
                    Calendar.FRIDAY -> R.drawable.day_fri
                    else -> R.drawable.day_sun
                }
                else -> when (calDay) {
                    Calendar.SATURDAY -> R.drawable.day_sat_2
                    Calendar.MONDAY -> R.drawable.day_mon_1
                    Calendar.TUESDAY -> R.drawable.day_tue_2
                    Calendar.WEDNESDAY -> R.drawable.day_wed_2
                    Calendar.THURSDAY -> R.drawable.day_thu_2
                    Calendar.FRIDAY -> R.drawable.day_fri_2
                    else -> R.drawable.day_sun_2
                }
            }
            views.setImageViewResource(R.id.day_widget, dayRes)
            // The icon is tinted with the same color as the text.
            views.setInt(R.id.day_widget, "setColorFilter", textColor)

            // Time Update
            val cal = Calendar.getInstance()
            var h = cal.get(Calendar.HOUR_OF_DAY)
            val m = cal.get(Calendar.MINUTE)
            // 0 becomes 12 and 13-23 lose 12, e.g. 15:07 is drawn as "03:07". No period suffix is
            // added to this clock.
            if (use12h) {
                h = when {
                    h == ZERO_VALUE -> 12
                    h > 12 -> h - 12
                    else -> h
                }
            }

            // The background clock is always drawn with Eastern Arabic digits
            val timeText = toArabicDigits("${h.toString().padStart(2, '0')}:${m.toString().padStart(2, '0')}")
            // The default is 150sp. This clock always uses "widget_font", not the user's font
            // settings.
            val timeBitmap = createTimeBitmap(
                prefs.getFloat("myWidget_timeBehindSize", 150f),
                textColor,
                context,
                FontRegistry.getTypeface(context, "widget_font"),
                timeText
            )
            views.setImageViewBitmap(R.id.imgTimeBehind, timeBitmap)

            // Prayer Times Update
            val viewIds = mapOf(
                "fajr" to (R.id.imgFajrName to R.id.imgFajrTime),
                "dhuhr" to (R.id.imgDhuhrName to R.id.imgDhuhrTime),
                "asr" to (R.id.imgAsrName to R.id.imgAsrTime),
                "maghrib" to (R.id.imgMaghribName to R.id.imgMaghribTime),
                "isha" to (R.id.imgIshaName to R.id.imgIshaTime)
            )
            // The keys must match those in viewIds and times; a missing key draws an empty title
            // or the placeholder.
            val titles = mapOf(
                "fajr" to "\u0627\u0644\u0641\u062c\u0631",
                "dhuhr" to "\u0627\u0644\u0638\u0647\u0631",
                "asr" to "\u0627\u0644\u0639\u0635\u0631",
                "maghrib" to "\u0627\u0644\u0645\u063a\u0631\u0628",
                "isha" to "\u0627\u0644\u0639\u0634\u0627\u0621"
            )
            val times = mapOf(
                "fajr" to fajr,
                "dhuhr" to dhuhr,
                "asr" to asr,
                "maghrib" to maghrib,
                "isha" to isha
            )

            viewIds.forEach { (key, idPair) ->
                val (nameId, timeId) = idPair
                val title = titles[key] ?: ""
                val timeStr = times[key]?.let { formatTwelveHour(it, use12h) } ?: "--:--"
                var displayTimeStr = if (timeStr != "--:--") timeStr else "--:--"
                // Conversion happens after 12-hour formatting, so the suffix is left intact. Any
                // value other than "arabic" keeps Western digits.
                if (numberFormat == "arabic") displayTimeStr = toArabicDigits(displayTimeStr)

                views.setImageViewBitmap(nameId, createPrayerBitmap(prayerNameSize, textColor, context, prayerTypeface, title))
                views.setImageViewBitmap(timeId, createPrayerBitmap(prayerTimeSize, textColor, context, timeTypeface, displayTimeStr))
            }
            // All view changes are pushed in this single call, so it must come after every setter
            // above.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
