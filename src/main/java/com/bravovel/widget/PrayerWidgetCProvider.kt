/*
 * Draws the compact ring-style prayer widget as one bitmap and places it in the img_widget view of
 * a RemoteViews layout. updateCWidget reads the style id from HomeWidgetPreferences and then the
 * prayerC_ font, number format, corner radius and color settings for that style. It also reads six
 * raw times, including sunrise, derives the prayer status list with getPrayerStatus, sizes the
 * bitmap from the widget's options, and hands everything to renderPrayerRingBitmap. Update, resize
 * and time or date broadcasts all lead into this path; unlike the bar provider, onUpdate writes
 * nothing to widget_types.
 */
package com.bravovel.widget

import styling.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import background.isBackgroundServiceEnabled
import scheduling.scheduleAllUpdates
import app.widget.render.FontRegistry
import widgets.WidgetRenderer
import widgets.getHijriDate
import widgets.getPrayerStatus
import widgets.parseFloatValue
import widgets.parseHexToInt
import widgets.renderPrayerRingBitmap
import widgets.updateCompactWidget
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PrayerWidgetCProvider : AppWidgetProvider() {

    companion object {
        /**
         * Layout whose img_widget image view receives the rendered bitmap.
         */
        private const val PLACEHOLDER = R.layout.new_pilled_rounded_horizontal

        @JvmStatic
        fun updateCWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val styleId   = prefs.getString("prayerC_widgetStyle", "style1") ?: "style1"
                val fontName  = prefs.getString("prayerC_font_$styleId", "ayman3") ?: "ayman3"
                val numFormat = prefs.getString("prayerC_numberFormat_$styleId", "arabic") ?: "arabic"
                val use12h    = prefs.getBoolean("global_use12h", true)
                // Unlike the other settings, the corner radius is passed to parseFloatValue
                // without a default value.
                val cornerRadius = parseFloatValue(prefs.all["prayerC_cornerRadius_$styleId"])

                // The Hijri date comes from getHijriDate(context); no hijriOffset is read here,
                // unlike the bar widget.
                val hijriDate = getHijriDate(context)
                val weekDayPref = prefs.getString("prayerC_weekDay_$styleId", "") ?: ""
                // getOrElse returns "" for an index outside 0..6, and ifEmpty then falls back to
                // the per-style weekDay preference; for DAY_OF_WEEK values 1 to 7 the calendar
                // name is used.
                val weekDayCalendar = listOf("الأحد","الاثنين","الثلاثاء","الأربعاء","الخميس","الجمعة","السبت")
                    .getOrElse(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1) { "" }.ifEmpty { weekDayPref }
                // Uses an English locale with the pattern "d MMM yyyy": an unpadded day, an
                // abbreviated month name and a four-digit year.
                val gregorianDate = SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(Calendar.getInstance().time)

                // Each color reads an optional per-style hex string, and the first argument is the
                // built-in ARGB color passed along with it.
                val bgColor        = parseHexToInt(0xFF1C1C1E.toInt(), prefs.getString("prayerC_bgColor_$styleId", null))
                val ringBgColor    = parseHexToInt(0xFF3A3A3C.toInt(), prefs.getString("prayerC_ringBgColor_$styleId", null))
                val ringFgColor    = parseHexToInt(0xFFE53935.toInt(), prefs.getString("prayerC_ringFgColor_$styleId", null))
                val textPrimary    = parseHexToInt(0xFFFFFFFF.toInt(), prefs.getString("prayerC_textPrimary_$styleId", null))
                val textSecondary  = parseHexToInt(0xFF8E8E93.toInt(), prefs.getString("prayerC_textSecondary_$styleId", null))
                val nextPrayerColor    = parseHexToInt(0xFFFFFFFF.toInt(), prefs.getString("prayerC_nextPrayerColor_$styleId", null))
                val remainingColor = parseHexToInt(0xFFFFFFFF.toInt(), prefs.getString("prayerC_remainingColor_$styleId", null))
                val listNextColor  = parseHexToInt(0xFFE53935.toInt(), prefs.getString("prayerC_listNextColor_$styleId", null))
                val listNormalColor = parseHexToInt(0xFFFFFFFF.toInt(), prefs.getString("prayerC_listNormalColor_$styleId", null))

                // Each time uses the per-style key, then the shared key, then "--:--"; the
                // per-style sunrise key has no prayerF_ prefix.
                val fajrRaw    = prefs.getString("prayerF_fajr_raw_$styleId", null) ?: prefs.getString("fajr_raw", "--:--") ?: "--:--"
                val sunriseRaw = prefs.getString("sunrise_raw_$styleId", null) ?: prefs.getString("sunrise_raw", "--:--") ?: "--:--"
                val dhuhrRaw   = prefs.getString("prayerF_dhuhr_raw_$styleId", null) ?: prefs.getString("dhuhr_raw", "--:--") ?: "--:--"
                val asrRaw     = prefs.getString("prayerF_asr_raw_$styleId", null) ?: prefs.getString("asr_raw", "--:--") ?: "--:--"
                val maghribRaw = prefs.getString("prayerF_maghrib_raw_$styleId", null) ?: prefs.getString("maghrib_raw", "--:--") ?: "--:--"
                val ishaRaw    = prefs.getString("prayerF_isha_raw_$styleId", null) ?: prefs.getString("isha_raw", "--:--") ?: "--:--"

                // The status list is built from the five prayers only; sunrise goes directly to
                // the renderer.
                val statusList = getPrayerStatus(fajrRaw, dhuhrRaw, asrRaw, maghribRaw, ishaRaw)
                val tf = FontRegistry.getTypeface(context, fontName)

                // Widget size in pixels, clamped to the bitmap limits
                val displayMetrics = context.resources.displayMetrics
                val density = displayMetrics.density
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
                val maxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
                val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                val maxH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
                
                // As in the bar widget, 50 dp or less falls back to 320 by 100 dp; 250 dp at
                // density 3 gives 750 px before clamping to 200..1200 and 80..1200.
                val rawWidth = maxOf(minW, maxW).let { if (it <= 50) 320 else it }
                val rawHeight = maxOf(minH, maxH).let { if (it <= 50) 100 else it }
                
                val targetWidth = (rawWidth * density).toInt().coerceIn(200, 1200)
                val targetHeight = (rawHeight * density).toInt().coerceIn(80, 1200)

                // The arguments are positional, so their order must match renderPrayerRingBitmap's
                // parameter list exactly.
                val img = renderPrayerRingBitmap(
                    context, targetWidth, targetHeight,
                    hijriDate, gregorianDate, statusList,
                    fajrRaw, dhuhrRaw, asrRaw, maghribRaw, ishaRaw,
                    sunriseRaw, use12h, numFormat, tf,
                    bgColor, ringBgColor, ringFgColor,
                    textPrimary, textSecondary, nextPrayerColor,
                    remainingColor, listNextColor, listNormalColor,
                    cornerRadius
                )

                val views = RemoteViews(context.packageName, PLACEHOLDER)
                views.setImageViewBitmap(R.id.img_widget, img)
                WidgetStyler.applyStyle(context, views)
                // The click action is bound to img_widget and keyed by the current style id.
                WidgetRenderer.setClickAction(context, views, R.id.img_widget, styleId)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                Log.e("PrayerWidgetC", "Error: ${e.message}")
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) updateCWidget(id, appWidgetManager, context)
    }

    /**
     * A resize changes the reported options, so the ring bitmap is redrawn at the new size.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        updateCWidget(appWidgetId, appWidgetManager, context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_DATE_CHANGED) {
            // Time and date changes alter the dates and the prayer status, so the compact widgets
            // are redrawn through updateCompactWidget.
            updateCompactWidget(context)
        }
    }

    /**
     * Runs when the first instance of this widget is placed and schedules the periodic updates.
     */
    override fun onEnabled(ctx: Context) { super.onEnabled(ctx)
        if (isBackgroundServiceEnabled(ctx)) scheduleAllUpdates(ctx)
        else scheduleAllUpdates(ctx) }
    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }
}
