/*
 * Draws an app widget as one bitmap. For each widget id, updateWidget reads the active style name
 * from the "HomeWidgetPreferences" store and loads that style's colours, sizes and toggles through
 * keys built by p. It then works out pixel dimensions from the widget's reported size and hands
 * everything to drawUnifiedWidget. The bitmap goes into a RemoteViews image, gets the shared
 * styling and a click action tied to the style, and is pushed to the AppWidgetManager. onUpdate
 * and onAppWidgetOptionsChanged call updateWidget directly, onReceive redraws through
 * render.updateUnifiedWidgets, and onEnabled asks WidgetHelper to schedule recurring updates.
 */
package com.bravovel.widget

import styling.WidgetStyler
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import render.WidgetRenderer
import render.drawUnifiedWidget
import render.parseHexIntUnified
import render.toFloatValue
import render.updateUnifiedWidgets
import service.isBackgroundServiceEnabled
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.widget.RemoteViews
import kotlin.math.max

class UnifiedWidgetProvider : AppWidgetProvider() {

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateUnifiedWidgets(context: Context) = render.updateUnifiedWidgets(context)

        /**
         * Both lists follow the same fajr-to-isha order as the prayerTimes list built in
         * updateWidget, so one index lines up across all three.
         */
        @JvmField
        val ARABIC_PRAYER_NAMES  = listOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء")
        @JvmField
        val ENGLISH_PRAYER_NAMES = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")

        // مفتاح الإعداد الخاص بنمط الويدجت المحدد
        @JvmStatic
        fun p(style: String, key: String) = "unified_${key}_$style"

        @JvmStatic
        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            // Any exception is caught and logged, and updateAppWidget is then never reached, so
            // the widget keeps its previous content instead of the broadcast failing.
            try {
                val prefs      = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // The style falls back to "u1" when unset, and every p() key below depends on this
                // value.
                val style      = prefs.getString("unified_widgetStyle", "u1") ?: "u1"
                // The offset is read through prefs.all because it may be stored as any of these
                // types: a Double 1.7 truncates to 1, the String "x" becomes 0, and a missing key
                // gives 0.
                val hijriOffset = when (val v = prefs.all["hijriOffset"]) {
                    is Long   -> v.toInt()
                    is Int    -> v
                    is Double -> v.toInt()
                    is String -> v.toIntOrNull() ?: 0
                    else      -> 0
                }

                val font           = prefs.getString(p(style, "font"), "ayman19") ?: "ayman19"
                val numberFormat   = prefs.getString(p(style, "numberFormat"), "arabic")?: "arabic"
                val use12h         = prefs.getBoolean("global_use12h", true)

                // Numbers are read through prefs.all and toFloatValue instead of getFloat, since
                // getFloat throws ClassCastException when the stored value is not a Float.
                val cornerRadius = prefs.all[p(style, "cornerRadius")].toFloatValue(20f)
                // strokePx is read from the style's "padding" key.
                val strokePx = prefs.all[p(style, "padding")].toFloatValue(10f)

                // Literals starting with 0xFF exceed Int.MAX_VALUE, so Kotlin types them as Long,
                // and toInt() keeps the 32 ARGB bits.
                val bgBaseColor    = parseHexIntUnified(0xFF1C2F4A.toInt(), prefs.getString(p(style, "bgColor"), null))
                val bgAlpha = prefs.all[p(style, "bgAlpha")].toFloatValue(1f)

                val gradFactor    = prefs.all[p(style, "gradFactor")].toFloatValue(0.45f)

                val mainTextColor   = parseHexIntUnified(Color.WHITE, prefs.getString(p(style, "textPrimary"), null))
                val secondTextColor = parseHexIntUnified(0xCCFFFFFF.toInt(), prefs.getString(p(style, "textSecond"), null))
                val accentColor     = parseHexIntUnified(0xFF4FC3F7.toInt(), prefs.getString(p(style, "accentColor"), null))
                val activeNameColor = parseHexIntUnified(Color.WHITE, prefs.getString(p(style, "activeNameClr"), null))
                val activeNameTextColor = parseHexIntUnified(Color.WHITE, prefs.getString(p(style, "activeTimeClr"), null))
                val activeBgColor   = parseHexIntUnified(0xFF3A3A3C.toInt(), prefs.getString(p(style, "activeBgClr"), null))
                val normalNameColor     = parseHexIntUnified(0x99FFFFFF.toInt(), prefs.getString(p(style, "normalNameClr"), null))
                val normalNameTextColor = parseHexIntUnified(0xCCFFFFFF.toInt(), prefs.getString(p(style, "normalTimeClr"), null))
                // 0x28FFFFFF already fits in an Int, so it needs no toInt().
                val dividerColor    = parseHexIntUnified(0x28FFFFFF, prefs.getString(p(style, "dividerClr"), null))
                val colorImgDay      = parseHexIntUnified(Color.WHITE, prefs.getString(p(style, "imgColorDay"), null))
                val alphaImgDay      = prefs.all[p(style, "imgAlphaDay")].toFloatValue(1.0f)
                val colorImgMonth      = parseHexIntUnified(Color.WHITE, prefs.getString(p(style, "imgColorMonth"), null))
                val alphaImgMonth      = prefs.all[p(style, "imgAlphaMonth")].toFloatValue(1.0f)
                val colorImgWx      = parseHexIntUnified(Color.WHITE, prefs.getString(p(style, "imgColorWx"), null))
                val nameSize     = prefs.all[p(style, "prayerNameSize")].toFloatValue(12f)
                val timeSize     = prefs.all[p(style, "prayerTimeSize")].toFloatValue(14f)
                val mainSize     = prefs.all[p(style, "nextNameSize")].toFloatValue(18f)
                val mainTimeSize = prefs.all[p(style, "nextTimeSize")].toFloatValue(24f)
                val remSize     = prefs.all[p(style, "remSize")].toFloatValue(13f)
                val hijriSize     = prefs.all[p(style, "hijriSize")].toFloatValue(15f)
                val yearSize     = prefs.all[p(style, "yearSize")].toFloatValue(15f)
                val tempSize     = prefs.all[p(style, "tempSize")].toFloatValue(13f)

                val showRemBg = prefs.getBoolean(p(style, "showRemBg"), true)
                val remBgColor = parseHexIntUnified(0xFF3A3A3C.toInt(), prefs.getString(p(style, "remBgColor"), null))

                val showYear = prefs.getBoolean(p(style, "showYear"), true)
                val showHijriRem = prefs.getBoolean(p(style, "showRem"), true)
                val showWeather = prefs.getBoolean(p(style, "showWeather"), true)

                val isCelsius = prefs.getBoolean("weather_celsius", true)
                // Each time first tries the style's own key, such as "prayerF_fajr_raw_u1", then
                // the shared "fajr_raw", then "--:--". The trailing ?: covers getString returning
                // null.
                val prayerTimes = listOf(
                    prefs.getString("prayerF_fajr_raw_$style", null) ?: prefs.getString("fajr_raw", "--:--") ?: "--:--",
                    prefs.getString("prayerF_dhuhr_raw_$style", null) ?: prefs.getString("dhuhr_raw", "--:--") ?: "--:--",
                    prefs.getString("prayerF_asr_raw_$style", null) ?: prefs.getString("asr_raw", "--:--") ?: "--:--",
                    prefs.getString("prayerF_maghrib_raw_$style", null) ?: prefs.getString("maghrib_raw", "--:--") ?: "--:--",
                    prefs.getString("prayerF_isha_raw_$style", null) ?: prefs.getString("isha_raw", "--:--") ?: "--:--"
                )
                val temp = prefs.all["weather_temp"].toFloatValue(0f)
                val weatherCode = prefs.getInt("weather_code", 0)

                // ═══ استدعاء الرسامة
                val tf = FontRegistry.getTypeface(context, font)
                val density = context.resources.displayMetrics.density
                // 1. استخراج قياسات الويدجت الأبعاد القصوى
                val options = manager.getAppWidgetOptions(appWidgetId)

                // An option the host does not report reads as 0.
                val minWidth  = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
                val maxWidth  = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
                val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)

// 2. نختار القيمة المُبلغ عنها كعرض فعلي للويدجت
                val actualWDpi = max(minWidth, maxWidth)
                    .takeIf { it > 50 } ?: 320

                // Each axis takes the larger of the reported min and max dp. A value of 50 or
                // less, including the 0 when nothing is reported, falls back to 320 dp wide or 100
                // dp tall.
                val actualHDpi = max(minHeight, maxHeight)
                    .takeIf { it > 50 } ?: 100


                // The size is dp times density, then clamped: 320 dp at density 3.0 gives 960 px
                // and is kept, while 500 dp gives 1500 px and is cut to 1200. Heights are kept
                // between 80 and 1200.
                val widthPx = (actualWDpi * density).toInt().coerceIn(200, 1200)
                val heightPx =  (actualHDpi * density).toInt().coerceIn(80, 1200)



                val iconBitmap = drawUnifiedWidget(context, widthPx, heightPx, tf, prayerTimes, temp, weatherCode, isCelsius,
                    showWeather, bgBaseColor, bgAlpha, gradFactor, mainTextColor, secondTextColor, activeNameColor,
                    activeNameTextColor, activeBgColor, normalNameColor, normalNameTextColor, dividerColor, numberFormat, use12h,
                    cornerRadius, strokePx,
                    colorImgDay, alphaImgDay, colorImgMonth, alphaImgMonth, colorImgWx,
                    prayerNameSize = nameSize, prayerTimeSize = timeSize, mainNameSize = mainSize,
                    mainTimeSize = mainTimeSize, remSize = remSize, hijriSize = hijriSize, yearSize = yearSize, tempSize = tempSize,
                    showRemBg = showRemBg, remBgColor = remBgColor, showYear = showYear, hijriOffset = hijriOffset,
                    showRem = showHijriRem)
                // The bitmap fills the single image view in home_prayer, and WidgetStyler plus a
                // click action that is given the current style name are applied to the same
                // RemoteViews before it is pushed.
                val views = RemoteViews(context.packageName, R.layout.home_prayer)
                views.setImageViewBitmap(R.id.widget_canvas_unified, iconBitmap)
                WidgetStyler.applyStyle(context, views)
                WidgetRenderer.setClickAction(context, views, R.id.widget_canvas_unified, style)

                manager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e("UnifiedWidget", "Error: ${e.message}")
            }
        }
    }

    /**
     * Each id is first recorded as "UnifiedWidgetProvider" in the "widget_types" store, which
     * apply() writes asynchronously, and then the ids are drawn one by one.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

        appWidgetIds.forEach { id ->
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
                .putString("type_$id", "UnifiedWidgetProvider")
                .apply()
        }
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, appWidgetManager, context)
        }
    }

    /**
     * Resizing changes the reported min and max sizes, so the widget is redrawn at the new pixel
     * dimensions.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: android.os.Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateWidget(appWidgetId, appWidgetManager, context)
    }
    /**
     * This runs when the first widget of this provider is placed, and both branches schedule all
     * updates through WidgetHelper.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        if (isBackgroundServiceEnabled(context)) {
            WidgetHelper.scheduleAllUpdates(context)
        } else {
            // حتى لو الخدمة معطلة، نجدولة التحديثات العادية
            WidgetHelper.scheduleAllUpdates(context)
        }

    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    /**
     * super.onReceive dispatches framework broadcasts to onUpdate and the other callbacks.
     * Afterwards, update, time-change and date-change actions also redraw every widget through
     * updateUnifiedWidgets, so the shown times follow clock changes.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE || intent.action == Intent.ACTION_TIME_CHANGED || intent.action == Intent.ACTION_DATE_CHANGED) {
            updateUnifiedWidgets(context)
        }
    }
}
