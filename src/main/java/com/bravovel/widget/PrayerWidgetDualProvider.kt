/*
 * Renders a two-panel prayer widget, showing the previous and next prayer, as a single bitmap.
 * updateWidget reads the active style name from the "HomeWidgetPreferences" shared preferences,
 * then reads that style's font, sizes, colors and prayer times. WidgetBitmaps picks the previous
 * and next prayer and draws a panel sized to the widget's reported bounds. The bitmap is placed
 * into a RemoteViews layout and pushed to AppWidgetManager. Update and resize callbacks re-render
 * per widget id, and update, time-change and date-change broadcasts also call
 * WidgetBitmaps.updateDualWidget.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import androidx.core.content.edit
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import styling.WidgetStyler

class PrayerWidgetDualProvider : AppWidgetProvider() {

    companion object {
        @JvmStatic
        fun getPrayerTime(prefs: SharedPreferences, style: String, prayer: String): String {
            // Returns the first stored value in this order: the three style-specific keys, then
            // the two generic raw keys, then the bare prayer name. It returns "--:--" only when
            // all six are absent. For example, prayer "fajr" with style "dual1" tries
            // "prayerF_fajr_raw_dual1" first and "fajr" last.
            return prefs.getString("prayerF_${prayer}_raw_$style", null)
                ?: prefs.getString("prayerBar_${prayer}_raw_$style", null)
                ?: prefs.getString("prayer_${prayer}_raw_$style", null)
                ?: prefs.getString("prayerF_${prayer}_raw", null)
                ?: prefs.getString("${prayer}_raw", null)
                ?: prefs.getString(prayer, null)
                ?: "--:--"
        }

        /**
         * Namespaces a setting by the active style, so each style keeps its own values: style
         * "dual1" with key "font" gives "prayerDual_font_dual1".
         */
        @JvmStatic
        fun buildDualKey(style: String, key: String): String = "prayerDual_${key}_$style"

        @JvmStatic
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            // Any exception from reading, drawing or pushing is logged, and updateAppWidget is
            // then skipped, so the widget keeps whatever it last showed.
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // The style must be read before anything else, because every buildDualKey and
                // getPrayerTime lookup below includes it.
                val style = prefs.getString("prayerDual_widgetStyle", "dual1") ?: "dual1"

                val fontFamily = prefs.getString(buildDualKey(style, "font"), "ayman") ?: "ayman"
                val numberFormat = prefs.getString(buildDualKey(style, "numberFormat"), "arabic") ?: "arabic"
                val use12h = prefs.getBoolean("global_use12h", true)

                // These size settings go through prefs.all and WidgetBitmaps.toFloat rather than
                // getFloat, with the second argument as the default.
                val radius = WidgetBitmaps.toFloat(prefs.all[buildDualKey(style, "cornerRadius")], 22f)
                val clockSize = WidgetBitmaps.toFloat(prefs.all[buildDualKey(style, "clockSize")], 60f)
                val nameSize = WidgetBitmaps.toFloat(prefs.all[buildDualKey(style, "nameSize")], 20f)

                val showPrev = prefs.getBoolean(buildDualKey(style, "showPrev"), true)
                val showImages = prefs.getBoolean(buildDualKey(style, "showImage"), true)
                // The stored value is truncated and then clamped to the 0–255 alpha range: 180.7
                // becomes 180, and 300 becomes 255.
                val imageAlpha = WidgetBitmaps.toFloat(prefs.all[buildDualKey(style, "imageAlpha")], 180f).toInt().coerceIn(0, 255)

                // Each color is read from a style-keyed string, and the first argument is passed
                // as the default ARGB value.
                val clockTopColor = WidgetBitmaps.parseHexColor(0xFFFFFFFF.toInt(), prefs.getString(buildDualKey(style, "clockTopColor"), null))
                val clockBotColor = WidgetBitmaps.parseHexColor(0xFFC9A97A.toInt(), prefs.getString(buildDualKey(style, "clockBotColor"), null))
                val nameColor = WidgetBitmaps.parseHexColor(0xFFFFFFFF.toInt(), prefs.getString(buildDualKey(style, "nameColor"), null))
                val backgroundColor = WidgetBitmaps.parseHexColor(0xFF5C3A1E.toInt(), prefs.getString(buildDualKey(style, "bgColor"), null))

                val fajr = getPrayerTime(prefs, style, "fajr")
                val dhuhr = getPrayerTime(prefs, style, "dhuhr")
                val asr = getPrayerTime(prefs, style, "asr")
                val maghrib = getPrayerTime(prefs, style, "maghrib")
                val isha = getPrayerTime(prefs, style, "isha")

                Log.d(
                    "PrayerWidgetDual",
                    "times: fajr=$fajr dhuhr=$dhuhr asr=$asr maghrib=$maghrib isha=$isha"
                )

                // nextPrayer returns a pair whose first element is the previous prayer and whose
                // second is the next one; both are handed to drawDualPanel.
                val entries = WidgetBitmaps.buildPrayerEntries(fajr, dhuhr, asr, maghrib, isha)
                val nextInfo = WidgetBitmaps.nextPrayer(entries)
                val prev = nextInfo.first
                val next = nextInfo.second

                val typeface = FontRegistry.getTypeface(context, fontFamily)
                val density = context.resources.displayMetrics.density

                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // Uses the larger of the min and max width the host reports. If neither is above
                // 50 dp, for example when both options are absent and read as 0, the width falls
                // back to 320 dp, and height below uses 100 dp the same way.
                val widthDp = maxOf(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)).takeIf { it > 50 } ?: 320
                val heightDp = maxOf(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)).takeIf { it > 50 } ?: 100

                // Converts dp to pixels and clamps the result. At density 2.75, 320 dp becomes 880
                // px, while a 60 dp height at density 1 gives 60 px, which is raised to 80.
                val widthPx = (widthDp * density).toInt().coerceIn(200, 1200)
                val heightPx = (heightDp * density).toInt().coerceIn(80, 1200)

                val bitmap = WidgetBitmaps.drawDualPanel(
                    context = context,
                    widthPx = widthPx,
                    heightPx = heightPx,
                    prev = prev,
                    next = next,
                    typeface = typeface,
                    showPrev = showPrev,
                    use12h = use12h,
                    numberFormat = numberFormat,
                    clockColorTop = clockTopColor,
                    clockColorBot = clockBotColor,
                    nameColor = nameColor,
                    backgroundColor = backgroundColor,
                    radius = radius,
                    clockSize = clockSize,
                    showImages = showImages,
                    imageAlpha = imageAlpha
                )

                // The drawn bitmap is the whole visible content; the layout only supplies the
                // image view that holds it and receives the click action.
                val views = RemoteViews(context.packageName, R.layout.widget_prayer_dual_layout)
                views.setImageViewBitmap(R.id.widget_image, bitmap)

                WidgetStyler.applyStyle(context, views)
                WidgetRenderer.setClickAction(context, views, R.id.widget_image, style)

                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                WidgetHelpers.logError("Error: ", e.message, "PrayerWidgetDual")
            }
        }
    }

    /**
     * Before rendering, records each id under "type_<id>" in the "widget_types" preferences with
     * this provider's name, using one edit per id.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // ✅ حفظ type
        appWidgetIds.forEach {
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit { putString("type_$it", "PrayerWidgetDualProvider") }
        }

        // ✅ تحديث كل widget
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, appWidgetManager, context)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize changes the options that the size calculation reads, so the bitmap is redrawn
        // at the new dimensions.
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        if (WidgetUtils.isBackgroundServiceEnabled(context)) WidgetHelper.scheduleAllUpdates(context)
        else WidgetHelper.scheduleAllUpdates(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class handles the standard widget broadcasts first. For the three actions
        // below, WidgetBitmaps.updateDualWidget then runs as well, so the time and date changes
        // that the base class does not route to onUpdate still refresh the widget.
        super.onReceive(context, intent)

        // ✅ التحديث عند:
        // 1. Widget updates
        // 2. تغيير الوقت/التاريخ
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_DATE_CHANGED) {
            WidgetBitmaps.updateDualWidget(context)
        }
    }
}
