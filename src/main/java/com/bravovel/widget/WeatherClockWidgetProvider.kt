/*
 * Runs a home-screen widget that shows the day name, time, Gregorian and Hijri dates, city, a
 * weather icon and the current, high and low temperatures, all read from the preferences returned
 * by WeatherWidgetRenderer.getPrefs. Lifecycle callbacks and custom broadcasts start data fetches
 * and schedule the next one through WeatherWidgetRenderer. onUpdate and option changes redraw each
 * widget through updateWidget. updateWidget loads per-style settings, clamps them, draws each text
 * item into a bitmap with createTextBitmap and pushes one RemoteViews to the AppWidgetManager.
 * onDisabled cancels the repeating fetch alarm by rebuilding the same PendingIntent.
 */
package com.bravovel.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.widget.RemoteViews
import format.NumberFormatter
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Locale
import app.widget.render.FontRegistry
import app.widget.render.WeatherWidgetRenderer
import render.WidgetActions
import app.scheduler.WidgetHelper
import service.BackgroundService
import styling.WidgetStyler
import app.log.WidgetHelpers

/**
 * As a BroadcastReceiver subclass, each callback runs briefly on the main thread. The class holds
 * no fields, so every value comes from preferences at call time.
 */
class WeatherClockWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Handled in onReceive, this action starts a fetch without scheduling another one, unlike
         * WEATHER_CLOCK_FETCH, which does both.
         */
        const val ACTION_FORCE_UPDATE = "WEATHER_CLOCK_REFRESH"
    }

    /**
     * Runs when the first instance of this widget is placed. Starting a fetch and then arming the
     * next one means data arrives without waiting for the first alarm.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (!BackgroundService.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
        WeatherWidgetRenderer.startClockFetch(ctx)
        WeatherWidgetRenderer.scheduleNextClockFetch(ctx)
    }

    /**
     * Before redrawing, checks whether the configured coordinates moved since the last recorded
     * pair. If they did, it stores the new pair and starts a fetch, so a changed location triggers
     * one fetch rather than one on every update.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val prefs = WeatherWidgetRenderer.getPrefs(context)
        val lastLat = prefs.getFloat("weather_last_lat", 0f)
        val lastLon = prefs.getFloat("weather_last_lon", 0f)
        // The raw value from prefs.all goes to parseFloatPref with 0f as the fallback argument.
        // Going through prefs.all avoids the ClassCastException that getFloat throws when the
        // stored value is not a Float.
        val curLat = WeatherWidgetRenderer.parseFloatPref(prefs.all["weather_lat"], 0f)
        val curLon = WeatherWidgetRenderer.parseFloatPref(prefs.all["weather_lon"], 0f)
        // The comparison is exact. On a fresh install, both pairs sit at 0 and nothing is fetched
        // here. A move from 24.7 to 24.71 triggers a fetch and stores 24.71 for the next
        // comparison.
        if (curLat != lastLat || curLon != lastLon) {
            prefs.edit().putFloat("weather_last_lat", curLat).putFloat("weather_last_lon", curLon).apply()
            WeatherWidgetRenderer.startClockFetch(context)
        }
        // Tags each id in the widget_types file with this provider's name under type_<id>, for
        // example type_42, using one editor and apply per id.
        appWidgetIds.forEach { id ->
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
                .putString("type_$id", "WeatherClockWidgetProvider").apply()
        }
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, appWidgetManager, context)
        }
    }

    /**
     * super.onReceive first dispatches the standard widget broadcasts to onUpdate, onEnabled,
     * onDisabled and the other callbacks. The branches below add work on top of that dispatch.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            "WEATHER_CLOCK_FETCH" -> {
                // The alarm-driven action fetches now and then schedules the next alarm, which
                // keeps the fetch cycle going.
                WeatherWidgetRenderer.startClockFetch(context)
                WeatherWidgetRenderer.scheduleNextClockFetch(context)
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // An update broadcast therefore reaches both onUpdate, through super, and this
                // call.
                WeatherWidgetRenderer.updateClockWidgets(context)
            }
            ACTION_FORCE_UPDATE -> WeatherWidgetRenderer.startClockFetch(context)
        }
    }

    /**
     * Runs when the last instance is removed. It rebuilds a PendingIntent with the same component,
     * action and request code as the alarm, so AlarmManager.cancel can match and drop it.
     */
    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
        try {
            val intent = Intent(ctx, WeatherClockWidgetProvider::class.java)
            intent.action = "WEATHER_CLOCK_FETCH"
            // From Android 12 a PendingIntent needs an explicit mutability flag, so FLAG_IMMUTABLE
            // is added there. Flags do not take part in the match that cancel performs.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val pending = PendingIntent.getBroadcast(ctx, 20001, intent, flags)
            val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pending)
        } catch (t: Throwable) {
            WidgetHelpers.logFailure("فشل cancelSchedule: ", t.message, "WeatherClock", t)
        }
    }

    /**
     * Resizing changes the max width and height options that updateWidget uses for the background
     * bitmap, so the widget is redrawn at once.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        updateWidget(appWidgetId, mgr, ctx)
    }

    /**
     * Renders one line of text into a bitmap sized to fit it. This lets the widget show custom
     * typefaces, which RemoteViews text views cannot take directly.
     */
    private fun createTextBitmap(context: Context, text: String, color: Int, textSizeSp: Float, typeface: Typeface?): Bitmap {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // applyTextStyle receives the sp unit, the size and the typeface. The height below is read
        // from paint.textSize after this call.
        WidgetHelpers.applyTextStyle(context, TypedValue.COMPLEX_UNIT_SP, textSizeSp, paint, typeface)
        paint.color = color
        val align = "center"
        paint.textAlign = when (align) {
            "left" -> Paint.Align.LEFT
            "right" -> Paint.Align.RIGHT
            else -> Paint.Align.CENTER
        }
        val padding = 10
        val textWidth = paint.measureText(text).toInt()
        // Width example: text measuring 83.6 px truncates to 83, giving 83 + 20 = 103 px. Height
        // example: a text size of 49.5 gives 49 + 10 = 59 px. Empty text still yields at least 20
        // by 10.
        val width = (textWidth + padding * 2).coerceAtLeast(10)
        val textHeight = paint.textSize.toInt()
        val height = (textHeight + padding).coerceAtLeast(10)
        val bitmap = WidgetHelpers.createFilledBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888, "createBitmap(...)", 0)
        // With centre alignment, x is the bitmap's midpoint, for example 51.5 for a width of 103.
        val xPos = when (align) {
            "left" -> padding.toFloat()
            "right" -> (width - padding).toFloat()
            else -> width / 2f
        }
        // Vertically centre the text baseline in the bitmap
        val yPos = height / 2f - (paint.descent() + paint.ascent()) / 2
        val canvas = Canvas(bitmap)
        canvas.drawText(text, xPos, yPos, paint)
        return bitmap
    }

    /**
     * Builds the whole widget for one id from current preferences and the clock. Any exception
     * aborts the update and is only logged, so the widget keeps its previous content.
     */
    fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
        try {
            val prefs = WeatherWidgetRenderer.getPrefs(context)
            val views = RemoteViews(context.packageName, R.layout.widget_weather_clock)
            // RemoteViews actions apply in order, so for any view both touch, the calls below
            // override what applyStyle set.
            WidgetStyler.applyStyle(context, views)
            // Most keys below end with this style name, so each style keeps its own colours, sizes
            // and fonts. A null stored style name falls back to default.
            val styleName = prefs.getString("weatherClock_widgetStyle", "default") ?: "default"
            val bgColor = WeatherWidgetRenderer.parseColor(-15066578, prefs.getString("""weatherClock_backgroundColor_$styleName""", null))
            val bgOpacity = WeatherWidgetRenderer.parseFloatPref(prefs.all["""weatherClock_backgroundOpacity_$styleName"""], 0f)
            // Opacity is clamped to 0..1 and later scaled to an alpha of 0..255. For example, 0.5
            // gives 127 because toInt truncates 127.5. The 0 default makes the background fully
            // transparent until a value is stored.
            val clampedOpacity = if (bgOpacity < 0f) 0f else if (bgOpacity > 1f) 1f else bgOpacity
            val useGradient = prefs.getBoolean("""weatherClock_useGradient_$styleName""", true)
            val gradEnd = WeatherWidgetRenderer.parseColor(-15780768, prefs.getString("""weatherClock_gradientEndColor_$styleName""", null))
            val widgetRadiusClamped = run {
                val v = WeatherWidgetRenderer.parseFloatPref(prefs.all["""weatherClock_widgetRadius_$styleName"""], 30f)
                // Radius is kept within 5..105, so a stored 150 becomes 105. In the plain path it
                // selects the rounded drawable.
                if (v < 5f) 5f else if (v > 105f) 105f else v
            }
            val showDecor = prefs.getBoolean("""weatherClock_showDecor_$styleName""", true)
            val decorOpacityVal = WeatherWidgetRenderer.parseFloatPref(prefs.all["""weatherClock_decorOpacity_$styleName"""], 0.05f)
            val decorOpacity = if (decorOpacityVal < 0f) 0f else if (decorOpacityVal > 1f) 1f else decorOpacityVal
            val decorImage = prefs.getString("""weatherClock_decorImage_$styleName""", "weather_pattern")
            val textColor = WeatherWidgetRenderer.parseColor(-1, prefs.getString("""weatherClock_textColor_$styleName""", null))
            val clockColor = WeatherWidgetRenderer.parseColor(-1, prefs.getString("""weatherClock_clockColor_$styleName""", null))
            val weatherColor = WeatherWidgetRenderer.parseColor(-11549705, prefs.getString("""weatherClock_weatherColor_$styleName""", null))
            val tempColor = WeatherWidgetRenderer.parseColor(-19712, prefs.getString("""weatherClock_tempColor_$styleName""", null))
            // Each text size has its own range. A stored clock size of 80 becomes 60, and one of
            // 12 becomes 16.
            val dayNameSize = WeatherWidgetRenderer.parseFloatPref(prefs.all["""weatherClock_dayNameSize_$styleName"""], 18f).coerceIn(10f, 40f)
            val clockSize = WeatherWidgetRenderer.parseFloatPref(prefs.all["""weatherClock_clockSize_$styleName"""], 38f).coerceIn(16f, 60f)
            val dateSize = WeatherWidgetRenderer.parseFloatPref(prefs.all["""weatherClock_dateSize_$styleName"""], 13f).coerceIn(8f, 30f)
            val hijriDateSize = WeatherWidgetRenderer.parseFloatPref(prefs.all["""weatherClock_hijriDateSize_$styleName"""], 12f).coerceIn(8f, 30f)
            val cityNameSize = WeatherWidgetRenderer.parseFloatPref(prefs.all["""weatherClock_cityNameSize_$styleName"""], 16f).coerceIn(10f, 35f)
            val currentTempSize = WeatherWidgetRenderer.parseFloatPref(prefs.all["""weatherClock_currentTempSize_$styleName"""], 36f).coerceIn(16f, 55f)
            val minMaxTempSize = WeatherWidgetRenderer.parseFloatPref(prefs.all["""weatherClock_minMaxTempSize_$styleName"""], 14f).coerceIn(10f, 28f)
            val dayNameFont = prefs.getString("""weatherClock_dayNameFont_$styleName""", "ayman19") ?: "ayman19"
            val clockFont = prefs.getString("""weatherClock_clockFont_$styleName""", "ayman19") ?: "ayman19"
            val dateFont = prefs.getString("""weatherClock_dateFont_$styleName""", "ayman19") ?: "ayman19"
            val hijriDateFont = prefs.getString("""weatherClock_hijriDateFont_$styleName""", "ayman19") ?: "ayman19"
            val cityNameFont = prefs.getString("""weatherClock_cityNameFont_$styleName""", "ayman19") ?: "ayman19"
            val tempFont = prefs.getString("""weatherClock_tempFont_$styleName""", "ayman19") ?: "ayman19"
            val showHijri = prefs.getBoolean("""weatherClock_showHijriDate_$styleName""", true)
            val fast = prefs.getString("""weatherClock_numberFormat_$styleName""", "arabic") ?: "arabic"
            val use12h = prefs.getBoolean("global_use12h", true)
            val showSec = prefs.getBoolean("""weatherClock_showSeconds_$styleName""", false)
            // The city falls back from the style-specific key to weather_city_name, then to a
            // fixed name.
            val cityName = prefs.getString("""weatherClock_cityName_$styleName""", null) ?: prefs.getString("weather_city_name", null) ?: "الرياض"
            // The weather code and the three temperatures use keys without the style suffix, so
            // every style shows the same weather data.
            val weatherCode = prefs.getInt("weatherClock_weatherCode", 0)
            val temp = WeatherWidgetRenderer.parseFloatPref(prefs.all["weatherClock_temp"], 24f)
            val maxTemp = WeatherWidgetRenderer.parseFloatPref(prefs.all["weatherClock_maxTemp"], 28f)
            val minTemp = WeatherWidgetRenderer.parseFloatPref(prefs.all["weatherClock_minTemp"], 18f)
            val now = Calendar.getInstance()
            // The stored offset may have been saved as any numeric type or as text
            val hijriOffset: Int = when (val offsetVal = prefs.all["hijriOffset"]) {
                is Int -> offsetVal
                is Long -> offsetVal.toInt()
                is Double -> offsetVal.toInt()
                is String -> offsetVal.toIntOrNull() ?: 0
                else -> 0
            }
            // The offset shifts the Hijri date by whole days. For example, -1 shows the previous
            // day's Hijri date.
            val hijriDate = HijrahDate.now().plus(hijriOffset.toLong(), ChronoUnit.DAYS)
            val hDay = hijriDate.get(ChronoField.DAY_OF_MONTH)
            val hMonth = hijriDate.get(ChronoField.MONTH_OF_YEAR)
            val hYear = hijriDate.get(ChronoField.YEAR)
            val mDay = now.get(Calendar.DAY_OF_MONTH)
            // Calendar.MONTH is zero-based, so it indexes gregMonthNames directly. HijrahDate's
            // MONTH_OF_YEAR starts at 1 and is reduced by one when indexing below.
            val mMonth = now.get(Calendar.MONTH)
            val mYear = now.get(Calendar.YEAR)
            val hijriMonthNames = listOf(
                "\u0645\u0640\u062d\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631\u0645",
                "\u0635\u0640\u0640\u0640\u0641\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                "\u0631\u0628\u064a\u0640\u0640\u0640\u0640\u0639 \u0627\u0644\u0623\u0648\u0644",
                "\u0631\u0628\u064a\u0640\u0640\u0640\u0640\u0639 \u0627\u0644\u062b\u0627\u0646\u064a",
                "\u062c\u0645\u0640\u0640\u0640\u0640\u0627\u062f\u0649 \u0627\u0644\u0623\u0648\u0644\u0649",
                "\u062c\u0645\u0640\u0640\u0640\u0640\u0627\u062f\u0649 \u0627\u0644\u0622\u062e\u0631\u0629",
                "\u0631\u062c\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0628",
                "\u0634\u0640\u0639\u0640\u0640\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0646",
                "\u0631\u0645\u0640\u0636\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0646",
                "\u0634\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0648\u0627\u0644",
                "\u0630\u0648 \u0627\u0644\u0642\u0640\u0639\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u062f\u0629",
                "\u0630\u0648 \u0627\u0644\u062d\u062c\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0629"
            )
            val gregMonthNames = listOf(
                "\u064a\u0640\u0646\u0640\u0640\u0627\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                "\u0641\u0640\u0640\u0628\u0640\u0631\u0627\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0631",
                "\u0645\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0631\u0633",
                "\u0623\u0628\u0640\u0640\u0631\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0644",
                "\u0645\u0640\u0640\u0640\u0627\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0648",
                "\u064a\u0640\u0648\u0646\u0640\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0648",
                "\u064a\u0640\u0648\u0644\u0640\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0648",
                "\u0623\u063a\u0640\u0633\u0640\u0637\u0640\u0633",
                "\u0633\u0640\u0628\u0640\u062a\u0640\u0645\u0640\u0628\u0640\u0631",
                "\u0623\u0643\u0640\u062a\u0640\u0648\u0628\u0640\u0631",
                "\u0646\u0640\u0648\u0641\u0640\u0645\u0640\u0628\u0640\u0631",
                "\u062f\u064a\u0640\u0633\u0640\u0645\u0640\u0628\u0640\u0631"
            )
            val dayNames = listOf(
                "\u0627\u0644\u0623\u062d\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u062f",
                "\u0627\u0644\u0625\u062b\u0646\u0640\u0640\u0640\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0646",
                "\u0627\u0644\u062b\u0640\u0640\u0640\u0644\u0627\u062b\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0621",
                "\u0627\u0644\u0623\u0631\u0628\u0640\u0640\u0640\u0639\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0627\u0621",
                "\u0627\u0644\u062e\u0640\u0640\u0645\u0640\u0640\u064a\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0633",
                "\u0627\u0644\u062c\u0640\u0640\u0645\u0640\u0640\u0639\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0629",
                "\u0627\u0644\u0633\u0640\u0640\u0640\u0628\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u062a"
            )
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
            // seven entries from Sunday. getOrElse yields empty text for any index outside a list.
            val currentDayName = dayNames.getOrElse(now.get(Calendar.DAY_OF_WEEK) - 1) { "" }
            val mDateStr = "$mDay ${gregMonthNames.getOrElse(mMonth) { "" }} $mYear"
            val hDateStr = "$hDay ${hijriMonthNames.getOrElse(hMonth - 1) { "" }} $hYear"
            var hr = now.get(Calendar.HOUR_OF_DAY)
            val mn = now.get(Calendar.MINUTE)
            val sc = now.get(Calendar.SECOND)
            if (use12h) {
                // In 12-hour mode, hour 0 becomes 12, 13 becomes 1 and 12 stays 12. No AM or PM
                // marker is added.
                if (hr == 0) hr = 12 else if (hr > 12) hr -= 12
            }
            // Locale.US forces zero-padded ASCII digits, so 9:05 becomes "09:05" before the string
            // goes through transformer.
            val timeStr = if (showSec) String.format(Locale.US, "%02d:%02d:%02d", hr, mn, sc) else String.format(Locale.US, "%02d:%02d", hr, mn)
            val transformer = NumberFormatter(fast, 27)
            val digitTimeStr = transformer(timeStr)
            val digitDateStr = transformer(mDateStr)
            val digitHijriDateStr = transformer(hDateStr)
            // Temperatures are truncated toward zero, so 24.9 shows 24 and -0.5 shows 0.
            val digitTempStr = transformer("${temp.toInt()}°")
            val maxStr = "العـظـمـى: " + transformer("${maxTemp.toInt()}°")
            val minStr = "الـصـغـرى: " + transformer("${minTemp.toInt()}°")
            val tfDay = FontRegistry.getTypeface(context, dayNameFont)
            val tfClock = FontRegistry.getTypeface(context, clockFont)
            val tfDate = FontRegistry.getTypeface(context, dateFont)
            val tfHijri = FontRegistry.getTypeface(context, hijriDateFont)
            val tfCity = FontRegistry.getTypeface(context, cityNameFont)
            val tfTemp = FontRegistry.getTypeface(context, tempFont)
            val density = context.resources.displayMetrics.density
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // Widget options are in dp and are multiplied by density to get pixels. For example,
            // the 250 dp default at density 2.75 gives 687 px. Floors of 100 and 50 px keep the
            // background bitmap from collapsing on tiny sizes.
            val widthPx = (options.getInt("appWidgetMaxWidth", 250) * density).toInt().coerceAtLeast(100)
            val heightPx = (options.getInt("appWidgetMaxHeight", 130) * density).toInt().coerceAtLeast(50)
            // The gradient path draws the background as one bitmap from both colours, the radius
            // and the decoration settings, and hides the overlay view. The plain path tints a
            // radius-chosen drawable with bgColor and shows the overlay only if the named drawable
            // exists.
            if (useGradient) {
                views.setImageViewBitmap(
                    R.id.widgetBackground,
                    WeatherWidgetRenderer.createRoundedImageBitmap(
                        context,
                        bgColor,
                        gradEnd,
                        widgetRadiusClamped,
                        showDecor,
                        decorOpacity,
                        widthPx,
                        heightPx,
                        decorImage
                    )
                )
                views.setInt(R.id.widgetBackground, "setImageAlpha", (255 * clampedOpacity).toInt())
                views.setViewVisibility(R.id.widgetDecorationOverlay, android.view.View.GONE)
            } else {
                views.setImageViewResource(
                    R.id.widgetBackground,
                    when {
                        // Radius buckets: up to 10 uses the 10 drawable, up to 25 the 20, up to 45
                        // the 30, up to 75 the 50, and anything above uses the 70. The default 30
                        // lands on the 30 drawable.
                        widgetRadiusClamped <= 10f -> R.drawable.background_radius_10
                        widgetRadiusClamped <= 25f -> R.drawable.background_radius_20
                        widgetRadiusClamped <= 45f -> R.drawable.background_radius_30
                        widgetRadiusClamped <= 75f -> R.drawable.background_radius_50
                        else -> R.drawable.background_radius_70
                    }
                )
                views.setInt(R.id.widgetBackground, "setColorFilter", bgColor)
                views.setInt(R.id.widgetBackground, "setImageAlpha", (255 * clampedOpacity).toInt())
                if (showDecor && decorImage != null) {
                    // getIdentifier returns 0 when no drawable has that name, which hides the
                    // overlay instead of failing.
                    val decorResId = context.resources.getIdentifier(decorImage, "drawable", context.packageName)
                    if (decorResId != 0) {
                        views.setViewVisibility(R.id.widgetDecorationOverlay, android.view.View.VISIBLE)
                        views.setImageViewResource(R.id.widgetDecorationOverlay, decorResId)
                        views.setInt(R.id.widgetDecorationOverlay, "setImageAlpha", (255 * decorOpacity).toInt())
                    } else {
                        views.setViewVisibility(R.id.widgetDecorationOverlay, android.view.View.GONE)
                    }
                } else {
                    views.setViewVisibility(R.id.widgetDecorationOverlay, android.view.View.GONE)
                }
            }
            views.setImageViewBitmap(R.id.dayNameText, createTextBitmap(context, currentDayName, textColor, dayNameSize, tfDay))
            views.setImageViewBitmap(R.id.clockText, createTextBitmap(context, digitTimeStr, clockColor, clockSize, tfClock))
            views.setImageViewBitmap(R.id.dateText, createTextBitmap(context, digitDateStr, textColor, dateSize, tfDate))
            views.setImageViewBitmap(R.id.widgetCityName, createTextBitmap(context, cityName, textColor, cityNameSize, tfCity))
            // GONE removes the Hijri line from the layout instead of leaving an empty gap.
            if (showHijri) {
                views.setViewVisibility(R.id.hijriDateText, android.view.View.VISIBLE)
                views.setImageViewBitmap(R.id.hijriDateText, createTextBitmap(context, digitHijriDateStr, textColor, hijriDateSize, tfHijri))
            } else {
                views.setViewVisibility(R.id.hijriDateText, android.view.View.GONE)
            }
            // Weather code to icon drawable name
            val drawableName = when (weatherCode) {
                0 -> "weather_sunny"
                1 -> "weather_mostly_sunny"
                2 -> "weather_partly_cloudy"
                3 -> "weather_cloudy"
                45, 48 -> "weather_foggy"
                51, 53, 55 -> "weather_drizzle"
                61, 63, 65 -> "weather_rainy"
                71, 73, 75 -> "weather_snowy"
                95 -> "weather_thunderstorm"
                96, 99 -> "weather_hail_storm"
                80, 81, 82 -> "weather_showers"
                77 -> "weather_hail"
                85, 86 -> "weather_snow_showers"
                else -> "weather_sunny"
            }
            val rid = context.resources.getIdentifier(drawableName, "drawable", context.packageName)
            views.setImageViewResource(R.id.weatherIcon, if (rid != 0) rid else R.drawable.widget_preview)
            // The icon is tinted with weatherColor, whatever drawable was chosen above.
            views.setInt(R.id.weatherIcon, "setColorFilter", weatherColor)
            views.setImageViewBitmap(R.id.tempText, createTextBitmap(context, digitTempStr, tempColor, currentTempSize, tfTemp))
            // The high and low lines share the temperature font with the current temperature, but
            // use textColor instead of tempColor.
            views.setImageViewBitmap(R.id.maxTempText, createTextBitmap(context, maxStr, textColor, minMaxTempSize, tfTemp))
            views.setImageViewBitmap(R.id.minTempText, createTextBitmap(context, minStr, textColor, minMaxTempSize, tfTemp))
            // Attaches the click handling for the chosen style to the android.R.id.background
            // view.
            WidgetActions.bindClickAction(context, views, android.R.id.background, styleName)
            // Sends the full set of actions, replacing the widget's previous RemoteViews for this
            // id.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
            WidgetHelpers.logError("❌ Update error: ", e.message, "WeatherClock")
        }
    }
}
