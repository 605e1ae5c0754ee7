/*
 * Draws the day-clock home-screen widget. Placement, resizing, time and date broadcasts and update
 * requests all lead to updateWidget, which reads the selected style's settings from
 * "HomeWidgetPreferences", formats the time and the Hijri and Gregorian dates, renders them as
 * bitmaps and pushes a single RemoteViews for that widget id. getPrefKey builds every
 * style-specific preference key from a setting name and the current style, so one stored style
 * selects a whole group of settings. onUpdate also records each widget id's provider type in
 * "widget_types" and asks DayClockSyncService to keep the clock current.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import app.calendar.DateData
import app.calendar.DateFormatter
import app.calendar.WidgetUtils
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import style.WidgetStyler
import java.util.Calendar
import java.util.Locale
import kotlin.math.max

class DayClockWidgetProvider : AppWidgetProvider() {

    /**
     * A resize changes the size options that updateWidget reads, so the widget is redrawn with
     * bitmaps sized for its new bounds.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onDisabled(ctx: Context) {super.onDisabled(ctx);}

    /**
     * Both branches schedule the same updates through WidgetHelper, whatever
     * isBackgroundServiceEnabled returns.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) WidgetHelper.scheduleAllUpdates(ctx)
        else WidgetHelper.scheduleAllUpdates(ctx)
    }

    /**
     * super.onReceive still dispatches the standard widget broadcasts, including
     * ACTION_APPWIDGET_UPDATE to onUpdate. For the update, time-changed and date-changed actions,
     * every placed instance of this provider is then redrawn, not only the ids carried by the
     * intent.
     */
    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        if((intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) || (intent.action == Intent.ACTION_TIME_CHANGED) || (intent.action == Intent.ACTION_DATE_CHANGED)){ 
            val appWidgetManager = AppWidgetManager.getInstance(ctx)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(ctx, DayClockWidgetProvider::class.java))
            for (appWidgetId in ids) updateWidget(appWidgetId, appWidgetManager, ctx)
            
        }
    }

    /**
     * Each id is tagged as "DayClockWidgetProvider" under the key "type_<id>" before drawing, so
     * other code reading "widget_types" can tell which provider owns an id. apply() writes the tag
     * asynchronously.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        ids.forEach {
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit()
                .putString("type_$it", "DayClockWidgetProvider")
                .apply()
        }
        for (appWidgetId in ids) { updateWidget(appWidgetId, mgr, ctx) }
        // The sync service redraws each minute and re-arms its own alarm.
        try {
            // On newer Android versions, starting a foreground service from the background can
            // throw a subclass of IllegalStateException. It is caught and logged so the widgets
            // drawn just above stay in place.
            ctx.startForegroundService(Intent(ctx, DayClockSyncService::class.java))
        } catch (e: IllegalStateException) {
            Log.e("DayClock", "Sync service not started: " + e.message, e)
        }
    }

    companion object {
        /**
         * Fallback for hijriOffset when the stored value is missing, of an unexpected type, or a
         * string that is not an integer.
         */
        const val DEFAULT_INT = 0

        /** Redraws every placed day clock. */
        @JvmStatic
        fun updateDayClockWidgets(context: Context) = WidgetRenderer.updateDayClockWidgets(context)

        /** Same as [updateDayClockWidgets]. */
        @JvmStatic
        fun updateWidgets(context: Context) = updateDayClockWidgets(context)
        
        /**
         * Example: getPrefKey("dc1", "font") gives "dayClock_font_dc1".
         */
        @JvmStatic
        fun getPrefKey(widgetStyle: String, key: String) = "dayClock_${key}_$widgetStyle"

        /**
         * Rebuilds one widget from scratch and pushes it to the host. Any exception is logged and
         * skips updateAppWidget, so the widget keeps whatever it showed before.
         */
        @JvmStatic
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {

                // ✅ Use the passed appWidgetId to get the correct options
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // widthPx and heightPx come from the minimum size in dp times density, with a
                // floor of 200 px. Example: 110 dp at density 2.0 gives 220 px, while 80 dp gives
                // 160 px and is raised to 200. They size the time text and the day-image decode.
                val density = context.resources.displayMetrics.density
                val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200)
                val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200)
                var widthPx = (minWidth * density).toInt()
                if (widthPx < 200) widthPx = 200
                var heightPx = (minHeight * density).toInt()
                if (heightPx < 200) heightPx = 200
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // The stored style (default "dc1") selects which group of dayClock_* keys every
                // later getPrefKey lookup reads. global_use12h and hijriOffset are shared by all
                // styles.
                val widgetStyle = prefs.getString("dayClock_widgetStyle", "dc1") ?: "dc1"
                val views = RemoteViews(context.packageName, R.layout.layout_daylock_widget)
                WidgetStyler.applyStyle(context, views)
                val fontName = prefs.getString(getPrefKey(widgetStyle,"font"), "ayman19") ?: "ayman19"
                val numberFormat = prefs.getString(getPrefKey(widgetStyle,"numberFormat"), "arabic") ?: "arabic"
                val showSeconds = prefs.getBoolean(getPrefKey(widgetStyle,"showSeconds"), false)
                
                // Numeric settings are read through prefs.all, so the raw stored object of
                // whatever type is passed to parseDayClockFloat along with its fallback.
                val cornerRadius = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"cornerRadius")], 24f)
                // This flag, stored under "showGradient", decides only whether the non-glass
                // background may use the gradient bitmap. It is separate from useGlassEnabled
                // below.
                val enableGlass = prefs.getBoolean(getPrefKey(widgetStyle,"showGradient"), true)
                val use12h = prefs.getBoolean("global_use12h", true)

                // The offset may be stored as a Double, String, Int or Long. For example, 1.7
                // truncates to 1 and "x" falls back to 0.
                val hijriOffset = when (val value = prefs.all["hijriOffset"]) {
                    is Double -> value.toInt()
                    is String -> value.toIntOrNull() ?: DayClockWidgetProvider.DEFAULT_INT
                    is Int -> value
                    is Long -> value.toInt()
                    else -> DayClockWidgetProvider.DEFAULT_INT
                }

                // Colours come from stored hex strings. When a key is absent the string is null,
                // and the first argument acts as the default colour.
                val bgColor = WidgetRenderer.parseHexColor2(0xFF0D0D1A.toInt(), prefs.getString(getPrefKey(widgetStyle,"bgColor"), null))
                val bgAlpha = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"bgAlpha")], 0f)
                val gradEndColor = WidgetRenderer.parseHexColor2(0xFF1A1A3E.toInt(), prefs.getString(getPrefKey(widgetStyle,"gradEndColor"), null))

                val clockColor = WidgetRenderer.parseHexColor2(Color.WHITE, prefs.getString(getPrefKey(widgetStyle,"clockColor"), null))
                val clockAlpha = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"clockAlpha")], 0.15f)

                val hijriColor = WidgetRenderer.parseHexColor2(
                    Color.WHITE,
                    prefs.getString(getPrefKey(widgetStyle,"hijriColor"), null)
                )
                val gregColor = WidgetRenderer.parseHexColor2(
                    0xCCFFFFFF.toInt(),
                    prefs.getString(getPrefKey(widgetStyle,"gregColor"), null)
                )
                val dayImgColor = WidgetRenderer.parseHexColor2(Color.WHITE, prefs.getString(getPrefKey(widgetStyle,"dayImgColor"), null))


                val timeSizeSp = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"clockSize")], 70f)
                val hijriSizeSp = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"hijriSize")], 14f)
                val gregSizeSp = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"gregSize")], 14f)

                val showHijri = prefs.getBoolean(getPrefKey(widgetStyle,"showHijri"), true)
                val hijriShowYear = prefs.getBoolean(getPrefKey(widgetStyle,"hijriShowYear"), true)
                val hijriShowMonthName = prefs.getBoolean(getPrefKey(widgetStyle,"hijriShowMonthName"), true)

                val showGreg = prefs.getBoolean(getPrefKey(widgetStyle,"showGreg"), true)
                val gregShowYear = prefs.getBoolean(getPrefKey(widgetStyle,"gregShowYear"), true)
                val gregShowMonthName = prefs.getBoolean(getPrefKey(widgetStyle,"gregShowMonthName"), true)

                val showDivider = prefs.getBoolean(getPrefKey(widgetStyle,"showDivider"), true)

                val typeface = FontRegistry.getTypeface(context, fontName)
                val calendar = Calendar.getInstance()
                val hour = calendar.get(Calendar.HOUR_OF_DAY)
                val minute = calendar.get(Calendar.MINUTE)
                val second = calendar.get(Calendar.SECOND)
                // Converts a 24-hour value to 12-hour form: hour 0 becomes 12, 13 becomes 1, and
                // 12 stays 12. No AM/PM marker is added.
                val h12 = if (hour == 0) 12 else if (hour > 12) hour - 12 else hour
                val timeString = if (use12h) {
                    if (showSeconds) "%02d:%02d:%02d".format(Locale.US, h12, minute, second)
                    else "%02d:%02d".format(Locale.US, h12, minute)
                } else {
                    if (showSeconds) "%02d:%02d:%02d".format(Locale.US, hour, minute, second)
                    else "%02d:%02d".format(Locale.US, hour, minute)
                }
                // When numberFormat is "arabic", the digits are passed through toArabicDigits;
                // other formats are used unchanged.
                val displayTime = if (numberFormat == "arabic") WidgetRenderer.toArabicDigits(timeString) else timeString
                // Both calendars come from one computeDate call with the Hijri offset. Month
                // indexes are zero-based: they index the name arrays directly and get +1 when
                // shown as numbers.
                val dateData = DateFormatter.computeDate(hijriOffset)
                val tY = dateData.gregYear; val d = dateData.gregDay; val m = dateData.gregMonthIndex + 1
                val hY = dateData.hijriYear; val hD = dateData.hijriDay; val hM = dateData.hijriMonthIndex + 1

                // The parts are day, then month name or month number, then an optional year,
                // separated by single spaces. Example: day 5 and month index 2, with names and
                // year turned off, give "5 3". The string stays empty when showHijri is false.
                var hijriString = ""
                if (showHijri) {
                    hijriString = StringBuilder().apply {
                        append(if (numberFormat == "arabic") WidgetRenderer.toArabicDigits("$hD") else "$hD"); append(" ")
                        if (hijriShowMonthName) append(DateFormatter.hijriMonthNames[dateData.hijriMonthIndex]) else append(if (numberFormat == "arabic") WidgetRenderer.toArabicDigits("$hM") else "$hM")
                        if (hijriShowYear) {
                            append(" "); append(if (numberFormat == "arabic") WidgetRenderer.toArabicDigits("$hY") else "$hY")
                        }
                    }.toString()
                }

                // Built the same way as the Hijri string, but from the Gregorian fields and
                // gregMonthNames.
                var gregString = ""
                if (showGreg) {
                    gregString = StringBuilder().apply {
                        append(if (numberFormat == "arabic") WidgetRenderer.toArabicDigits("$d") else "$d"); append(" ")
                        if (gregShowMonthName) append(DateFormatter.gregMonthNames[dateData.gregMonthIndex]) else append(if (numberFormat == "arabic") WidgetRenderer.toArabicDigits("$m") else "$m")
                        if (gregShowYear) {
                            append(" "); append(if (numberFormat == "arabic") WidgetRenderer.toArabicDigits("$tY") else "$tY")
                        }
                    }.toString()
                }

                // Background bitmaps are sized from the larger of the minimum and maximum
                // dimensions; the maximum defaults to the minimum when absent. The floor is 150
                // px. Example: min 110 dp and max 180 dp at density 2.0 give 360 px.
                val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, minWidth)
                val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, minHeight)
                val targetW = max(minWidth, maxWidth)
                val targetH = max(minHeight, maxHeight)
                var widthPx2 = (targetW * density).toInt()
                if (widthPx2 < 150) widthPx2 = 150
                var heightPx2 = (targetH * density).toInt()
                if (heightPx2 < 150) heightPx2 = 150
                // When the style has no "enableGlass" entry, the app-wide glass setting from
                // WidgetUtils decides.
                var useGlassEnabled = prefs.getBoolean(getPrefKey(widgetStyle,"enableGlass"), WidgetUtils.isGlassEnabled(context))
                if (useGlassEnabled) {
                    val enableGlow = prefs.getBoolean(getPrefKey(widgetStyle,"glassEnableGlow"), true)
                    val enableReflection = prefs.getBoolean(getPrefKey(widgetStyle,"glassEnableReflection"), true)
                    val enableBlur = prefs.getBoolean(getPrefKey(widgetStyle,"glassEnableBlur"), true)
                    val glowIntensity = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"glassGlowIntensity")], 0.4f)
                    val reflectionIntensity = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"glassReflectionIntensity")], 0.4f)
                    val blurIntensity = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"glassBlurIntensity")], 0.4f)
                    val borderTypeStr = prefs.getString(getPrefKey(widgetStyle,"glassBorderType"), GlassBorderType.CENTER.name)
                    // A null or unknown stored name falls back to CENTER, because valueOf throws
                    // for names that are not enum constants.
                    val borderType = try { GlassBorderType.valueOf(borderTypeStr ?: GlassBorderType.CENTER.name) } catch(e: Exception) { GlassBorderType.CENTER }
                    val borderOffset = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"glassBorderOffset")], 0.5f)
                    val maxStrokeWidth = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"glassMaxStrokeWidth")], 1.2f)
                    val topRightThickness = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"glassTopRightThickness")], 0.8f)
                    val topLeftThickness = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"glassTopLeftThickness")], 0.0f)
                    val bottomRightThickness = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"glassBottomRightThickness")], 0.0f)
                    val bottomLeftThickness = WidgetRenderer.parseDayClockFloat(prefs.all[getPrefKey(widgetStyle,"glassBottomLeftThickness")], 0.8f)
                    // The card bitmap is sized by widthPx2 and heightPx2, with every glass setting
                    // read above and the style's corner radius.
                    val glassBmp = CommonUtils.createCardBitmap(widthPx2, heightPx2, density, GlassConfig(cornerRadius, 0x6E, 5, enableGlow, enableReflection, enableBlur, glowIntensity, reflectionIntensity, blurIntensity, borderType, borderOffset, maxStrokeWidth, topRightThickness = topRightThickness, topLeftThickness = topLeftThickness, bottomRightThickness = bottomRightThickness, bottomLeftThickness = bottomLeftThickness))
                    views.setImageViewBitmap(R.id.widget_background, glassBmp)
                    // A transparent colour filter and full alpha show the glass card bitmap as
                    // drawn, without a tint or fade.
                    views.setInt(R.id.widget_background, "setColorFilter", Color.TRANSPARENT)
                    views.setInt(R.id.widget_background, "setImageAlpha", 255)
                } else {
                    // Chooses a rounded background drawable by corner radius: up to 10 gives
                    // slight, up to 25 small, up to 45 medium, up to 75 large, and anything above
                    // uses the plain widget_background. Example: the default 24 picks
                    // bg_radius_small.
                    val bgRes = if (cornerRadius <= 10f) R.drawable.bg_radius_slight else if (cornerRadius <= 25f) R.drawable.bg_radius_small else if (cornerRadius <= 45f) R.drawable.bg_radius_medium else if (cornerRadius <= 75f) R.drawable.bg_radius_large else R.drawable.widget_background
                    // Outline clipping through RemoteViews is only set on API 31 (S) and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) views.setBoolean(R.id.widget_background, "setClipToOutline", true)
                    // The gradient bitmap is used only when showGradient is on and bgAlpha exceeds
                    // 0.01. Otherwise the drawable is tinted with bgColor at alpha bgAlpha*255.
                    // With the default bgAlpha of 0 that alpha is 0.
                    if (enableGlass && bgAlpha > 0.01f) { 
                        val gradBmp = WidgetRenderer.createSquareGradientBitmap100(bgAlpha, bgColor, gradEndColor)
                        views.setImageViewBitmap(R.id.widget_background, gradBmp) 
                    } 
                    else { 
                        views.setImageViewResource(R.id.widget_background, bgRes); views.setInt(R.id.widget_background, "setColorFilter", bgColor); views.setInt(R.id.widget_background, "setImageAlpha", (bgAlpha * 255).toInt()) 
                    }
                }

                // The time text is given widthPx as its final argument, while the date texts
                // further down pass 0.
                views.setImageViewBitmap(R.id.dl_txt_time_bitmap, WidgetRenderer.createTextBitmap(context, displayTime, clockColor, timeSizeSp, typeface, true, widthPx))
                // Clock alpha is a 0 to 1 fraction scaled to 0 to 255. The default 0.15 gives 38.
                views.setInt(R.id.dl_txt_time_bitmap, "setImageAlpha", (255 * clockAlpha).toInt())

                // This reads a fresh Calendar instance. Sunday, and any value not listed, maps to
                // the Sunday icon.
                val dayIcon = when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                    Calendar.MONDAY -> R.drawable.ic_monday
                    Calendar.TUESDAY -> R.drawable.ic_tuesday
                    Calendar.WEDNESDAY -> R.drawable.ic_wednesday
                    Calendar.THURSDAY -> R.drawable.ic_thursday
                    Calendar.FRIDAY -> R.drawable.ic_friday
                    Calendar.SATURDAY -> R.drawable.ic_saturday
                    else -> R.drawable.ic_sunday
                }
                // The day icon is decoded at the widget's pixel size. A null result hides both
                // day-image views instead of failing.
                val bgBitmap = WidgetRenderer.decodeSampledBitmap(context, dayIcon, widthPx, heightPx)

                if (bgBitmap != null) {
                    val tintedBitmap = WidgetRenderer.tintBitmap(bgBitmap, dayImgColor)
                    bgBitmap.recycle()
                    views.setImageViewBitmap(R.id.dl_img_day, tintedBitmap)
                    // Faint, downscaled copy of the day image shown behind it as a backlight
                    val targetBacklightWidth = (tintedBitmap.width * 0.4f).toInt().coerceAtLeast(50)
                    val targetBacklightHeight = (tintedBitmap.height * 0.4f).toInt().coerceAtLeast(50)
                    val scaledBacklight = Bitmap.createScaledBitmap(tintedBitmap, targetBacklightWidth, targetBacklightHeight, true)
                    views.setImageViewBitmap(R.id.dl_img_day_bright, scaledBacklight)
                    // Alpha 15 out of 255 keeps the backlight copy barely visible behind the main
                    // image.
                    views.setInt(R.id.dl_img_day_bright, "setImageAlpha", 15)
                    views.setViewVisibility(R.id.dl_img_day, View.VISIBLE)
                    views.setViewVisibility(R.id.dl_img_day_bright, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.dl_img_day, View.GONE)
                    views.setViewVisibility(R.id.dl_img_day_bright, View.GONE)
                }

                views.setViewVisibility(R.id.dl_view_divider, if (showDivider) View.VISIBLE else View.GONE)

                // Date bitmaps are created only for dates that are enabled. A hidden date view
                // keeps no new bitmap in this update.
                if (showHijri && hijriString.isNotEmpty()) { views.setViewVisibility(R.id.tv_hijri_date, View.VISIBLE); views.setImageViewBitmap(R.id.tv_hijri_date, WidgetRenderer.createTextBitmap(context, hijriString, hijriColor, hijriSizeSp, typeface, true, 0)) } else { views.setViewVisibility(R.id.tv_hijri_date, View.GONE) }
                if (showGreg && gregString.isNotEmpty()) { views.setViewVisibility(R.id.tv_gregorian_date, View.VISIBLE); views.setImageViewBitmap(R.id.tv_gregorian_date, WidgetRenderer.createTextBitmap(context, gregString, gregColor, gregSizeSp, typeface, false, 0)) } else { views.setViewVisibility(R.id.tv_gregorian_date, View.GONE) }
                // The whole date block collapses when neither calendar is shown.
                views.setViewVisibility(R.id.dl_layout_dates, if (showHijri || showGreg) View.VISIBLE else View.GONE)
                // The click action is attached to the root background view and is given the
                // current style.
                WidgetRenderer.setClickAction(context, views, android.R.id.background, widgetStyle)
                // Pushes the finished views for this id only. This is reached only if every step
                // above succeeded.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) { Log.e("DayClock", "❌ Error: " + e.message, e) }
        }
    }
}
