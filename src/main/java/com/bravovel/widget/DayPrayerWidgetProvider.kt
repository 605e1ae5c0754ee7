/*
 * Draws a day-prayer home-screen widget as one bitmap and puts it into RemoteViews. updateWidget
 * reads the active style from "HomeWidgetPreferences" and loads that style's appearance settings
 * and the five prayer time strings. It then works out the widget's pixel size, passes everything
 * to WidgetRenderer.drawDayPrayer and updates the widget. Every provider callback (update, resize,
 * and clock or date changes) calls updateWidget, which re-reads all settings from shared
 * preferences on each call. onUpdate also records each widget id's type in a separate
 * "widget_types" file.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import app.calendar.DateFormatter
import app.calendar.WidgetUtils
import app.widget.render.FontRegistry
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import styling.WidgetStyler

class DayPrayerWidgetProvider : AppWidgetProvider() {
    
    companion object {
        /**
         * These labels are index-aligned with prayerKeys, so position 0 is the first prayer in
         * both lists.
         */
        val prayerLabels = listOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء")
        val prayerKeys = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")
        
        /**
         * Renders and pushes one widget instance. It holds no state between calls, so it is safe
         * to call again whenever preferences, the clock or the widget size change.
         */
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val styleKey = "dayPrayer_widgetStyle"
                // The style id picks which group of per-style settings is read below. It falls
                // back to "dp1" when nothing is stored.
                val style = prefs.getString(styleKey, "dp1") ?: "dp1"
                
                // Load settings
                val rawOffset = prefs.all["hijriOffset"]
                // The offset may have been stored as any of several types, so each is converted to
                // Int. A Double is truncated toward zero (1.7 becomes 1, -1.5 becomes -1). An
                // unparsable String such as "abc", a missing key or any other type gives 0.
                val offset = when (rawOffset) {
                    is Int -> rawOffset
                    is Long -> rawOffset.toInt()
                    is Double -> rawOffset.toInt()
                    is String -> rawOffset.toIntOrNull() ?: 0
                    else -> 0
                }
                // The raw stored object is passed with its fallback, so WidgetRenderer.safeFloat
                // handles whatever numeric type is stored under the key.
                val bgOpacity = WidgetRenderer.safeFloat(prefs.all[prefKey(style, "bgOpacity")], 0f)
                val fontKey = prefKey(style, "font")
                // The font name is resolved to a Typeface by FontRegistry further down.
                val fontName = prefs.getString(fontKey, "sample3") ?: "sample3"
                
                val numKey = prefKey(style, "numberFormat")
                val numberFormat = prefs.getString(numKey, "arabic") ?: "arabic"

                // This key is not built with prefKey, so the 12-hour setting applies to every
                // style rather than to one.
                val use12h = prefs.getBoolean("global_use12h", true)
                val radius = WidgetRenderer.safeFloat(prefs.all[prefKey(style, "cornerRadius")], 20f)
                val padding = WidgetRenderer.safeFloat(prefs.all[prefKey(style, "padding")], 10f)
                
                // Load divider style
                val dividerStyleKey = prefKey(style, "dividerStyle")
                val dividerStyle = prefs.getString(dividerStyleKey, "line")
                
                // Load split ratio
                val splitKey = prefKey(style, "splitRatio")
                val splitRatio = WidgetRenderer.safeFloat(prefs.all[splitKey], 0.45f)
                
                // Load day image settings
                val dayImgSizeKey = prefKey(style, "dayImgSize")
                val dayImgSize = WidgetRenderer.safeFloat(prefs.all[dayImgSizeKey], 0.65f)
                
                val dayImgColorKey = prefKey(style, "dayImgColor")
                // parseColor takes the fallback colour first and the possibly null stored string
                // second.
                val dayImgColor = WidgetRenderer.parseColor(0xFFFFFFFF.toInt(), prefs.getString(dayImgColorKey, null))
                
                val dayImgAlphaKey = prefKey(style, "dayImgAlpha")
                val dayImgAlpha = WidgetRenderer.safeFloat(prefs.all[dayImgAlphaKey], 1.0f)
                
                // Load right side day name display settings
                val showDayNameKey = prefKey(style, "showDayName")
                val showDayName = prefs.getBoolean(showDayNameKey, true)
                
                val dayNameSizeKey = prefKey(style, "dayNameSize")
                val dayNameSize = WidgetRenderer.safeFloat(prefs.all[dayNameSizeKey], 12f)
                
                val dayNameColorKey = prefKey(style, "dayNameColor")
                val dayNameColor = WidgetRenderer.parseColor(0xFFFFFFFF.toInt(), prefs.getString(dayNameColorKey, null))
                
                // Load right side Hijri display settings
                val showHijriKey = prefKey(style, "showHijri")
                val showHijri = prefs.getBoolean(showHijriKey, true)
                
                val hijriSizeKey = prefKey(style, "hijriSize")
                val hijriSize = WidgetRenderer.safeFloat(prefs.all[hijriSizeKey], 11f)
                
                val hijriColorKey = prefKey(style, "hijriColor")
                // The colours are ARGB ints, so 0x99FFFFFF is white with partial alpha and
                // 0x00000000 is fully transparent.
                val hijriColor = WidgetRenderer.parseColor(0x99FFFFFF.toInt(), prefs.getString(hijriColorKey, null))
                
                // Load right side Gregorian display settings  
                val showGregKey = prefKey(style, "showGreg")
                val showGreg = prefs.getBoolean(showGregKey, false)
                
                val gregSizeKey = prefKey(style, "gregSize")
                val gregSize = WidgetRenderer.safeFloat(prefs.all[gregSizeKey], 10f)
                
                val gregColorKey = prefKey(style, "gregColor")
                val gregColor = WidgetRenderer.parseColor(0x88FFFFFF.toInt(), prefs.getString(gregColorKey, null))
                
                // Load right side background color
                val rightBgKey = prefKey(style, "rightBgColor")
                val rightBgColor = WidgetRenderer.parseColor(0x00000000, prefs.getString(rightBgKey, null))

                // Load prayer text settings
                val prayerNameSizeKey = prefKey(style, "prayerNameSize")
                val prayerNameSize = WidgetRenderer.safeFloat(prefs.all[prayerNameSizeKey], 18f)
                
                val prayerTimeSizeKey = prefKey(style, "prayerTimeSize")
                val prayerTimeSize = WidgetRenderer.safeFloat(prefs.all[prayerTimeSizeKey], 26f)
                
                val remSizeKey = prefKey(style, "remSize")
                val remSize = WidgetRenderer.safeFloat(prefs.all[remSizeKey], 13f)
                
                val prayerNameColorKey = prefKey(style, "prayerNameColor")
                val prayerNameColor = WidgetRenderer.parseColor(0xFFFFFFFF.toInt(), prefs.getString(prayerNameColorKey, null))
                
                val prayerTimeColorKey = prefKey(style, "prayerTimeColor")
                val prayerTimeColor = WidgetRenderer.parseColor(0xFFFFFFFF.toInt(), prefs.getString(prayerTimeColorKey, null))
                
                val remColorKey = prefKey(style, "remColor")
                val remColor = WidgetRenderer.parseColor(0xFFFFFFFF.toInt(), prefs.getString(remColorKey, null))
                
                // Load remaining badge settings
                val showRemBgKey = prefKey(style, "showRemBg")
                val showRemBg = prefs.getBoolean(showRemBgKey, true)
                
                val remBgColorKey = prefKey(style, "remBgColor")
                val remBgColor = WidgetRenderer.parseColor(0xFF3A3A3C.toInt(), prefs.getString(remBgColorKey, null))
                
                // Load background color
                val bgColorKey = prefKey(style, "bgColor")
                val bgColor = WidgetRenderer.parseColor(0xFF1C1C1E.toInt(), prefs.getString(bgColorKey, null))
                
                // Load left side background color (transparent by default)
                val leftBgKey = prefKey(style, "leftBgColor")
                val leftBgColor = WidgetRenderer.parseColor(0x00000000, prefs.getString(leftBgKey, null))
                
                // Load remaining label visibility setting
                val showRemLabelKey = prefKey(style, "showRemLabel")
                val showRemLabel = prefs.getBoolean(showRemLabelKey, false)

                // Prepare prayer times
                fun getRaw(key: String): String {
                    // A style-specific time such as "prayerF_fajr_raw_dp1" is used first, then the
                    // shared "fajr_raw", and finally the placeholder "--:--".
                    return prefs.getString("prayerF_${key}_raw_$style", null) 
                        ?: prefs.getString("${key}_raw", "--:--") 
                        ?: "--:--"
                }

                // The list is in the same order as prayerKeys, because parsePrayerTimes receives
                // the times by position only.
                val prayers = WidgetRenderer.parsePrayerTimes(listOf(
                    getRaw("fajr"),
                    getRaw("dhuhr"),
                    getRaw("asr"),
                    getRaw("maghrib"),
                    getRaw("isha")
                ))
                
                val typeface = FontRegistry.getTypeface(context, fontName)
                
                // Get Hijri Date with offset
                val dateData = DateFormatter.getDateData(offset)
                
                // Get widget size
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val density = context.resources.displayMetrics.density
                
                // Width prefers the max-width option and falls back to min width, then 320. Height
                // prefers min height, then max height, then 110. All of these values are in dp.
                val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320))
                val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110))
                
                // The dp values are converted to pixels and clamped to at least 200×80. For
                // example, 150 dp at density 2.75 gives 412 px, while 60 dp at density 1.0 gives
                // 60 px, which is raised to 200.
                var pixelW = (minW * density).toInt()
                if (pixelW < 200) pixelW = 200 
                
                var pixelH = (minH * density).toInt()
                if (pixelH < 80) pixelH = 80

                // The bitmap is drawn at the computed pixel size, and all colours, sizes and
                // visibility flags are passed by position. Any change to the argument order must
                // match the drawDayPrayer signature.
                val bitmap = WidgetRenderer.drawDayPrayer(
                    context, pixelW, pixelH, prayers, typeface,
                    use12h, numberFormat, radius, padding,
                    dayImgColor, dayImgAlpha,
                    showHijri, hijriSize, hijriColor,
                    showGreg, gregSize, gregColor,
                    rightBgColor,
                    prayerNameSize, prayerTimeSize, remSize,
                    prayerNameColor, prayerTimeColor, remColor,
                    leftBgColor,
                    showRemLabel,
                    bgColor,
                    bgOpacity,
                    dateData
                )
                
                val layoutId = 2131493204
                // The layout and image view are referenced by fixed integer ids, and the same
                // image id is used for the bitmap and the click intent.
                val views = RemoteViews(context.packageName, layoutId)
                views.setImageViewBitmap(2131296739, bitmap)
                WidgetStyler.applyStyle(context, views)
                WidgetRenderer.setClickIntent(context, views, 2131296739, style)
                
                // This is the last step inside the try block. If anything above throws, this call
                // is skipped and the widget keeps its previous content.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                // Only the exception message is logged, and nothing is rethrown, so a single
                // failing widget does not stop the loops in onUpdate or onReceive.
                Log.e("DayPrayer", "Error: ${e.message}")
            }
        }
        
        /**
         * Builds a per-style key. For example, style "dp1" and key "font" give
         * "dayPrayer_font_dp1".
         */
        fun prefKey(style: String, key: String): String = "dayPrayer_${key}_$style"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The type entry is written before rendering, so it is recorded even if updateWidget
        // fails. apply() writes asynchronously.
        appWidgetIds.forEach { context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$it", "DayPrayerWidgetProvider").apply() }
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, appWidgetManager, context)
        }
    }
    
    /**
     * Runs when the first instance of this provider is added, and schedules the periodic updates
     * through WidgetHelper.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        if (WidgetUtils.isBackgroundServiceEnabled(context)) {
            WidgetHelper.scheduleAllUpdates(context)
        } else {
            WidgetHelper.scheduleAllUpdates(context)
        }
    }
    
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }
    
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: android.os.Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize changes the size options read in updateWidget, so the bitmap is redrawn at the
        // new pixel size.
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            // The displayed dates and remaining time depend on the clock, so a time, date or
            // timezone change redraws every instance of this provider, not only the ids carried by
            // the intent.
            Intent.ACTION_TIMEZONE_CHANGED, 
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val component = ComponentName(context, DayPrayerWidgetProvider::class.java)
                val manager = AppWidgetManager.getInstance(context)
                val ids = manager.getAppWidgetIds(component)
                for (id in ids) {
                    updateWidget(id, manager, context)
                }
            }
        }
    }
}
