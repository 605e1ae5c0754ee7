/*
 * Renders a prayer-times grid widget with a next-prayer highlight, an optional countdown and an
 * optional day name, all drawn as one bitmap. updateWidget reads the active style from
 * "prayerG_widgetStyle", then that style's font, sizes, colors and six times, including sunrise.
 * computeNextPrayerInfo derives the next-prayer data, and drawPrayerGrid draws it at the widget's
 * pixel size. The result is set into a RemoteViews image and pushed to AppWidgetManager. Update
 * and resize callbacks re-render each id, and update, time-change and date-change broadcasts call
 * WidgetBitmaps.updatePrayerWidgetG.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import styling.WidgetStyler

class PrayerWidgetGProvider : AppWidgetProvider() {

    companion object {
        @JvmStatic
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // All the "prayerG_*_$style" keys below depend on this value, so it must be read
                // first.
                val style = prefs.getString("prayerG_widgetStyle", "ggg") ?: "ggg"
                val fontFamily = prefs.getString("prayerG_prayerFontFamily_$style", "Qomra") ?: "Qomra"
                val numberFormat = prefs.getString("prayerG_numberFormat_$style", "arabic") ?: "arabic"
                val use12h = prefs.getBoolean("global_use12h", true)

                // The corner radius defaults to 0 and is passed straight through as pixels
                // (cornerRadiusPx) without density scaling.
                val widgetRadius = WidgetBitmaps.readFloat(prefs.all["prayerG_widgetRadius_$style"], 0f)
                val showCountdown = prefs.getBoolean("prayerG_showCountdown_$style", true)
                val countdownTitle = prefs.getString("prayerG_countdownTitle_$style", "تبقى على الأذان") ?: "تبقى على الأذان"
                val highlightNextPrayer = prefs.getBoolean("prayerG_highlightNextPrayer_$style", true)
                val showDayName = prefs.getBoolean("prayerG_showDayName_$style", true)
                // Font sizes are clamped so that extreme settings still fit the grid: a stored
                // name size of 40 becomes 30, and a time size of 5 becomes 10.
                val nameFontSize = WidgetBitmaps.readFloat(prefs.all["prayerG_nameFontSize_$style"], 20f).coerceIn(8f, 30f)
                val timeFontSize = WidgetBitmaps.readFloat(prefs.all["prayerG_timeFontSizePrayer_$style"], 25f).coerceIn(10f, 34f)
                // Opacity is clamped to 0–1 and passed separately from the color, so the color
                // itself is forced opaque on the next lines.
                val backgroundOpacity = WidgetBitmaps.readFloat(prefs.all["prayerG_backgroundOpacity_$style"], 0f).coerceIn(0f, 1f)

                val backgroundColorFromPrefs = WidgetBitmaps.hexOrDefault(0xFF1E2A3A.toInt(), prefs.getString("prayerG_backgroundColor_$style", null))
                // Drops the stored alpha and sets it to full: 0x801E2A3A becomes 0xFF1E2A3A.
                // Transparency then comes only from backgroundOpacity.
                val backgroundColor = (backgroundColorFromPrefs and 0x00FFFFFF) or 0xFF000000.toInt()
                val progressBgColor = WidgetBitmaps.hexOrDefault(0x33FFFFFF.toInt(), prefs.getString("prayerG_progressBgColor_$style", null))
                val dividerColor = WidgetBitmaps.hexOrDefault(0x22FFFFFF.toInt(), prefs.getString("prayerG_dividerColor_$style", null))
                val nextPrayerBoxBgColor = WidgetBitmaps.hexOrDefault(0xFFE53935.toInt(), prefs.getString("prayerG_nextPrayerColor_$style", null))
                val countdownColor = WidgetBitmaps.hexOrDefault(0xFFFFFFFF.toInt(), prefs.getString("prayerG_countdownColor_$style", null))
                // The next-prayer color feeds four draw arguments: the box background, the box
                // text, the progress foreground and the highlight.
                val nextBoxBgColor = nextPrayerBoxBgColor
                val nextBoxTextColor = nextPrayerBoxBgColor
                val progressColor = nextPrayerBoxBgColor
                val textColorFromPrefs = WidgetBitmaps.hexOrDefault(0xFFFFFFFF.toInt(), prefs.getString("prayerG_textColor_$style", null))
                val textColor = textColorFromPrefs
                // Keeps the text color's RGB and sets alpha to 0xAA (170 of 255), so white
                // 0xFFFFFFFF becomes 0xAAFFFFFF for the header subtext.
                val textColorSecondary = (textColor and 0x00FFFFFF) or 0xAA000000.toInt()
                val subTextColor = WidgetBitmaps.hexOrDefault(0x99FFFFFF.toInt(), prefs.getString("prayerG_subTextColor_$style", null))
                val dayNameColor = WidgetBitmaps.hexOrDefault(0xFFFFFFFF.toInt(), prefs.getString("prayerG_dayNameColor_$style", null))

                // Tries the style-specific key first, then the generic "<prayer>_raw" key with
                // "--:--" as its default. The final elvis operator only satisfies getString's
                // nullable return type.
                val fajr = prefs.getString("prayerG_fajr_raw_$style", null) ?: prefs.getString("fajr_raw", "--:--") ?: "--:--"
                val sunrise = prefs.getString("prayerG_sunrise_raw_$style", null) ?: prefs.getString("sunrise_raw", "--:--") ?: "--:--"
                val dhuhr = prefs.getString("prayerG_dhuhr_raw_$style", null) ?: prefs.getString("dhuhr_raw", "--:--") ?: "--:--"
                val asr = prefs.getString("prayerG_asr_raw_$style", null) ?: prefs.getString("asr_raw", "--:--") ?: "--:--"
                val maghrib = prefs.getString("prayerG_maghrib_raw_$style", null) ?: prefs.getString("maghrib_raw", "--:--") ?: "--:--"
                val isha = prefs.getString("prayerG_isha_raw_$style", null) ?: prefs.getString("isha_raw", "--:--") ?: "--:--"

                // Sunrise is included, so the next-event calculation sees six times. The same
                // times are also passed to the grid individually.
                val nextInfo = WidgetBitmaps.computeNextPrayerInfo(fajr, sunrise, dhuhr, asr, maghrib, isha)

                val typeface = FontRegistry.getTypeface(context, fontFamily)
                val density = context.resources.displayMetrics.density

                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // Uses the larger of the min and max reported width, and falls back to 320 dp when
                // that value is not above 50. Height uses 100 dp the same way.
                val widthDp = maxOf(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)).takeIf { it > 50 } ?: 320
                val heightDp = maxOf(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)).takeIf { it > 50 } ?: 100

                // Clamped pixel size: at density 3, a 500 dp width gives 1500 px, which is cut to
                // 1200.
                val widthPx = (widthDp * density).toInt().coerceIn(200, 1200)
                val heightPx = (heightDp * density).toInt().coerceIn(80, 1200)

                val bitmap = WidgetBitmaps.drawPrayerGrid(
                    context = context,
                    widthPx = widthPx,
                    heightPx = heightPx,
                    next = nextInfo,
                    fajr = fajr,
                    sunrise = sunrise,
                    dhuhr = dhuhr,
                    asr = asr,
                    maghrib = maghrib,
                    isha = isha,
                    use12h = use12h,
                    numberFormat = numberFormat,
                    typeface = typeface,
                    backgroundColor = backgroundColor,
                    backgroundOpacity = backgroundOpacity,
                    progressBgColor = progressBgColor,
                    progressFgColor = progressColor,
                    dividerColor = dividerColor,
                    nextBoxBgColor = nextBoxBgColor,
                    subTextColor = subTextColor,
                    dayNameColor = dayNameColor,
                    countdownColor = countdownColor,
                    headerTextColor = textColor,
                    headerSubTextColor = textColorSecondary,
                    nextBoxTextColor = nextBoxTextColor,
                    highlightColor = nextPrayerBoxBgColor,
                    cornerRadiusPx = widgetRadius,
                    showCountdown = showCountdown,
                    countdownTitle = countdownTitle,
                    highlightNextPrayer = highlightNextPrayer,
                    showDayName = showDayName,
                    nameFontSize = nameFontSize,
                    timeFontSize = timeFontSize
                )

                // The grid bitmap fills the layout's single image view, which also carries the
                // style's click action.
                val views = RemoteViews(context.packageName, R.layout.widget_prayer_g_layout)
                views.setImageViewBitmap(R.id.widget_g_image, bitmap)

                WidgetStyler.applyStyle(context, views)
                WidgetRenderer.setClickAction(context, views, R.id.widget_g_image, style)

                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                WidgetHelpers.logError("Error: ", e.message, "PrayerWidgetG")
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // ✅ تحديث كل widget
        for (appWidgetId in appWidgetIds) {
            // Each id is rendered independently, so a failure in one is caught inside updateWidget
            // and does not stop the others.
            updateWidget(appWidgetId, appWidgetManager, context)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        // New size options are read inside updateWidget, so this call redraws the bitmap at the
        // resized dimensions.
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Both branches call WidgetHelper.scheduleAllUpdates, so scheduling runs whenever the
        // first instance of this widget is added.
        if (WidgetUtils.isBackgroundServiceEnabled(context)) WidgetHelper.scheduleAllUpdates(context)
        else WidgetHelper.scheduleAllUpdates(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // After the base class dispatch, the update, time-change and date-change actions also
        // trigger WidgetBitmaps.updatePrayerWidgetG. The clock and date shifts that onUpdate does
        // not receive still redraw the grid.
        super.onReceive(context, intent)

        // ✅ التحديث عند:
        // 1. Widget updates
        // 2. تغيير الوقت/التاريخ
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_DATE_CHANGED) {
            WidgetBitmaps.updatePrayerWidgetG(context)
        }
    }
}
