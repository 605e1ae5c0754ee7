/*
 * Renders a home-screen glass clock as several image views: the time, optional Hijri and Gregorian
 * dates and the weekday are each drawn into their own bitmap and sent through RemoteViews. Every
 * setting is read from the "HomeWidgetPreferences" store under keys built by prefKey from the
 * active style, so each style keeps its own colors, sizes and toggles. Placement, option changes,
 * and time or date broadcasts all end in updateWidget, which rebuilds the whole view tree for one
 * widget id. onUpdate also records each id's provider name under "type_<id>" in the "widget_types"
 * store before drawing.
 */
package app.widget.render

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import com.bravovel.widget.R
import app.calendar.DateFormatter
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import app.log.WidgetHelpers
import java.util.Calendar
import java.util.Locale

class GlassClockFullWidget : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle
    ) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        // Redraws only this instance when the host reports changed options, such as after a
        // resize.
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        // onEnabled fires when the first instance of this provider is added, so update scheduling
        // is requested here rather than per widget.
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // super.onReceive runs first so AppWidgetProvider still dispatches its callbacks; for
        // ACTION_APPWIDGET_UPDATE that means onUpdate has already run before the redraw of all
        // instances below.
        super.onReceive(ctx, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED -> updateGlassClockFullWidgets(ctx)
        }
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Stores the simple class name "GlassClockFullWidget" per id; apply() writes
        // asynchronously, so the record may be saved after rendering has started.
        ids.forEach { id ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$id", GlassClockFullWidget::class.java.simpleName)
                .apply()
        }
        ids.forEach { updateWidget(it, mgr, ctx) }
    }

    /**
     * Entry points usable without an instance; the first member calls the package-level function
     * of the same name through its full path, because an unqualified call would resolve to the
     * member itself and recurse.
     */
    companion object {
        /** Redraws every placed full glass clock. */
        fun updateGlassClockFullWidgets(context: Context) = app.widget.render.updateGlassClockFullWidgets(context)

        /**
         * For example, prefKey("gc1", "clockSize") gives "glassClock_clockSize_gc1";
         * GlassClockWidget builds keys the same way, so both providers read one settings set per
         * style.
         */
        fun prefKey(style: String, key: String) = "glassClock_${key}_${style}"

        /**
         * Reads the style's settings, builds the time and date text, draws each piece into a
         * bitmap and pushes the finished RemoteViews for appWidgetId; if any step throws, no
         * update is sent and the host keeps the previous content.
         */
        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {

            try {
                val prefs = context.getSharedPreferences(
                    "HomeWidgetPreferences", Context.MODE_PRIVATE
                )
                // getString returns a nullable value in Kotlin, hence the elvis fallback to the
                // same "gc1" default.
                val style = prefs.getString("glassClock_widgetStyle", "gc1") ?: "gc1"

                val views = RemoteViews(context.packageName, R.layout.glass_clock_widget)
                WidgetStyler.applyStyle(context, views)

                // Only the exact value "arabic" triggers digit conversion below; any other string
                // leaves the Latin digits in place.
                val numberFormat = prefs.getString(prefKey(style,"numberFormat"), "arabic") ?: "arabic"

                // ── الوقت ──
                val use12h       = prefs.getBoolean(prefKey(style,"use12h"),       true)
                val showSeconds  = prefs.getBoolean(prefKey(style,"showSeconds"),  false)

                // ── إعدادات الخلفية ──
                val cornerRadius = readFloatAltTwo(prefs.all[prefKey(style,"cornerRadius")], 28f)
                val showGradient = prefs.getBoolean(prefKey(style,"showGradient"), true)
                // The offset is a global key, not a per-style one, and may have been saved as
                // different types: Long and Double are narrowed (1.9 becomes 1), a String is
                // parsed ("x" becomes 0), and a Float, a missing key or any other type gives 0.
                val hijriOffset  = when (val v = prefs.all["hijriOffset"]) {
                    is Long   -> v.toInt()
                    is Int    -> v
                    is Double -> v.toInt()
                    is String -> v.toIntOrNull() ?: 0
                    else      -> 0
                }

                // Hex literals above Int.MAX_VALUE are Long in Kotlin, so .toInt() keeps the ARGB
                // bit pattern as a signed Int default.
                val bgColor      = parseHexIntOrDefaultB(0xFF0A0A14.toInt(), prefs.getString(prefKey(style,"bgColor"),     null))
                // bgAlpha is used as a 0–1 fraction: it gates the gradient at 0.01 and is scaled
                // by 255 below, so 0.5 gives image alpha 127 and the default 0 leaves the plain
                // background fully transparent.
                val bgAlpha      = readFloatAltTwo(prefs.all[prefKey(style,"bgAlpha")], 0f)
                val gradEndColor = parseHexIntOrDefaultB(0xFF1A1A35.toInt(), prefs.getString(prefKey(style,"gradEndColor"), null))
                val clockColor   = parseHexIntOrDefaultB(0xFFFFFFFF.toInt(), prefs.getString(prefKey(style,"clockColor"),  null))
                val dateColor    = parseHexIntOrDefaultB(0xCCFFFFFF.toInt(), prefs.getString(prefKey(style,"dateColor"),   null))
                val dayColor     = parseHexIntOrDefaultB(0xFFFFFFFF.toInt(), prefs.getString(prefKey(style,"dayColor"),    null))

                // ── الأحجام ──
                val clockSize    = readFloatAltTwo(prefs.all[prefKey(style,"clockSize")],  15f)
                val hijriSize    = readFloatAltTwo(prefs.all[prefKey(style,"hijriSize")],  13f)
                val gregSize     = readFloatAltTwo(prefs.all[prefKey(style,"gregSize")],   12f)
                val daySize      = readFloatAltTwo(prefs.all[prefKey(style,"daySize")],    14f)

                // ── الإظهار ──
                val showHijri    = prefs.getBoolean(prefKey(style,"showHijri"),    true)
                val showGreg     = prefs.getBoolean(prefKey(style,"showGreg"),     true)
                val showDay      = prefs.getBoolean(prefKey(style,"showDay"),      true)
                val showDivider  = prefs.getBoolean(prefKey(style,"showDivider"),  true)

                // ── إظهار السنة ──
                val hijriShowYear = prefs.getBoolean(prefKey(style,"hijriShowYear"), true)
                val gregShowYear  = prefs.getBoolean(prefKey(style,"gregShowYear"),  true)

                // ── الخطوط ──
                val dateFont     = prefs.getString(prefKey(style,"dateFont"), "font19") ?: "font19"
                val clockFont    = "font99"  // ثابت دائماً

                val typefaceClock = FontRegistry.getTypeface(context, clockFont)
                val typefaceDate  = FontRegistry.getTypeface(context, dateFont)

                // ── الوقت ──
                val cal   = Calendar.getInstance()
                val rawH  = cal.get(Calendar.HOUR_OF_DAY)
                val min   = cal.get(Calendar.MINUTE)
                val sec   = cal.get(Calendar.SECOND)
                var dispH = rawH
                if (use12h) {
                    // Maps the 24-hour value to 12-hour form: 0 becomes 12, 13 becomes 1, and 12
                    // stays 12 for noon.
                    dispH = when { rawH == 0 -> 12; rawH > 12 -> rawH - 12; else -> rawH }
                }
                var timeStr = if (showSeconds)
                    // Locale.US keeps the formatted digits ASCII whatever the device locale, so
                    // the optional conversion starts from Latin digits; 9:05 gives "09:05", or
                    // "09:05:07" with seconds.
                    String.format(Locale.US, "%02d:%02d:%02d", dispH, min, sec)
                else
                    String.format(Locale.US, "%02d:%02d", dispH, min)

                if (numberFormat == "arabic") timeStr = ClockArt.arabicDigits(timeStr)

                // ── التاريخ ──
                val dates      = DateFormatter.getDates(hijriOffset)
                val gYear      = dates.gregYear
                val gDay       = dates.gregDay
                val hYear      = dates.hijriYear
                val hDay       = dates.hijriDay

                // التاريخ الهجري: اليوم ثم اسم الشهر، والسنة حسب الإعداد
                val hijriStr = if (showHijri) {
                    // Builds the day followed by the month name, e.g. day 5 with month index 2
                    // gives "5 " plus hijriMonthNames[2]; the year is appended after a space only
                    // when hijriShowYear is on, and day and year are converted separately when
                    // numberFormat is "arabic".
                    val base = "${if (numberFormat=="arabic") ClockArt.arabicDigits(hDay.toString()) else hDay} ${DateFormatter.hijriMonthNames[dates.hijriMonthIndex]}"
                    if (hijriShowYear) "$base ${if (numberFormat=="arabic") ClockArt.arabicDigits(hYear.toString()) else hYear}" else base
                } else ""

                // التاريخ الميلادي: اليوم ثم اسم الشهر، والسنة حسب الإعداد
                val gregStr = if (showGreg) {
                    // Same layout as the Hijri line, using gregMonthNames and the gregShowYear
                    // flag.
                    val base = "${if (numberFormat=="arabic") ClockArt.arabicDigits(gDay.toString()) else gDay} ${DateFormatter.gregMonthNames[dates.gregMonthIndex]}"
                    if (gregShowYear) "$base ${if (numberFormat=="arabic") ClockArt.arabicDigits(gYear.toString()) else gYear}" else base
                } else ""

                // This lookup runs even when showDay is false, so gregDayOfWeek must always be a
                // valid index.
                val dayName = DateFormatter.dayNames[dates.gregDayOfWeek]

                // ── اختيار الأيقونة حسب الـ cornerRadius ──
                val iconRes = when {
                    // Picks a drawable by radius band: up to 10, 25, 45 and 75 map to the four
                    // black shapes and anything above 75 to bg_transparent; the default 28 falls
                    // in the up-to-45 band, giving bg_black_60r. It is only used when the gradient
                    // bitmap is not drawn.
                    cornerRadius <= 10f -> R.drawable.bg_black_full
                    cornerRadius <= 25f -> R.drawable.bg_black_45r
                    cornerRadius <= 45f -> R.drawable.bg_black_60r
                    cornerRadius <= 75f -> R.drawable.bg_black_90r
                    else                -> R.drawable.bg_transparent
                }

                // ── رفع الخلفية ──
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Clipping the background image to its outline is only requested on Android 12
                    // (API 31) and later.
                    views.setBoolean(R.id.gc_full_bg_image, "setClipToOutline", true)
                }
                // The gradient bitmap replaces the drawable only when showGradient is on and
                // bgAlpha is above 0.01; otherwise the radius-chosen drawable is tinted with
                // bgColor and faded by bgAlpha.
                if (showGradient && bgAlpha > 0.01f) {
                    views.setImageViewBitmap(
                        R.id.gc_full_bg_image,
                        createSquareGradientBitmapAlt(bgAlpha, bgColor, gradEndColor)
                    )
                } else {
                    views.setImageViewResource(R.id.gc_full_bg_image, iconRes)
                    views.setInt(R.id.gc_full_bg_image, "setColorFilter", bgColor)
                    views.setInt(R.id.gc_full_bg_image, "setImageAlpha", (bgAlpha * 255).toInt())
                }

                // ── رسم الساعة مع ظل ──
                views.setImageViewBitmap(R.id.gc_full_clock_text,   createShadowedTextBitmap(clockSize, clockColor, context, typefaceClock, timeStr))
                // A second copy of the time, 5% larger (15 becomes 15.75) in white at alpha 30 of
                // 255, is drawn into its own view as the shadow layer for the time.
                views.setImageViewBitmap(R.id.gc_full_clock_shadow, createShadowedTextBitmap(clockSize * 1.05f, Color.argb(30,255,255,255), context, typefaceClock, timeStr))

                // ── الفاصل ──
                views.setViewVisibility(R.id.gc_full_divider, if (showDivider) android.view.View.VISIBLE else android.view.View.GONE)

                // ── التاريخ الهجري — خط Bold دائماً ──
                if (showHijri && hijriStr.isNotEmpty()) {
                    views.setViewVisibility(R.id.gc_full_hijri_img, android.view.View.VISIBLE)
                    views.setImageViewBitmap(R.id.gc_full_hijri_img,
                        createBoldTextBitmap(context, hijriStr, dateColor, hijriSize, typefaceDate, isBold = true))
                } else {
                    views.setViewVisibility(R.id.gc_full_hijri_img, android.view.View.GONE)
                }

                // ── التاريخ الميلادي — خط Regular ──
                if (showGreg && gregStr.isNotEmpty()) {
                    views.setViewVisibility(R.id.gc_full_greg_img, android.view.View.VISIBLE)
                    views.setImageViewBitmap(R.id.gc_full_greg_img,
                        createBoldTextBitmap(context, gregStr, dateColor, gregSize, typefaceDate, isBold = false))
                } else {
                    views.setViewVisibility(R.id.gc_full_greg_img, android.view.View.GONE)
                }

                // ── اليوم — خط Bold دائماً ──
                if (showDay) {
                    views.setViewVisibility(R.id.gc_full_day_img, android.view.View.VISIBLE)
                    views.setImageViewBitmap(R.id.gc_full_day_img,
                        createBoldTextBitmap(context, dayName, dayColor, daySize, typefaceDate, isBold = true))
                } else {
                    views.setViewVisibility(R.id.gc_full_day_img, android.view.View.GONE)
                }

                // ── إخفاء الـ gc_full_date لو كل شيء مخفي ──
                val anyDateVisible = showHijri || showGreg || showDay
                // The date container is dropped only when all three lines are hidden; showDivider
                // is handled separately and does not keep the container visible.
                views.setViewVisibility(R.id.gc_full_date, if (anyDateVisible) android.view.View.VISIBLE else android.view.View.GONE)

                // The tap action is attached to android.R.id.background with the current style,
                // and must be set before updateAppWidget because the views are sent in one piece.
                setClickAction(context, views, android.R.id.background, style)
                manager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                // Reached for any failure while reading settings or drawing; the exception object
                // is passed along so the log keeps its stack trace.
                WidgetHelpers.logErrorWithException("\u274c Error: ", e.message, "GlassClock", e)
            }
        }
    }
}
