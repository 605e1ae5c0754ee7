/*
 * Renders the styled digital clock home-screen widget: each pass reads one style's settings from
 * the HomeWidgetPreferences store, draws a background bitmap and text bitmaps, and pushes a
 * RemoteViews to the host. The framework callbacks onUpdate and onAppWidgetOptionsChanged call
 * updateWidget once per widget id, while onReceive hands broadcast redraws to WidgetRenderer.
 * Every per-style setting is read through buildPrefKey, so whatever writes these settings must use
 * the same key format. updateWidget keeps no state between calls and re-reads the clock each time,
 * so the shown time is only as fresh as the last update trigger.
 */
package com.bravovel.widget

import style.WidgetStyler
import app.widget.render.FontRegistry
import render.WidgetRenderer
import app.bitmap.CommonUtils
import app.scheduler.WidgetHelper
import app.calendar.BackgroundParams
import app.calendar.BackgroundStyle
import app.calendar.DateFormatType
import app.calendar.DateFormatter
import app.calendar.WidgetUtils
import glass.GlassConfigFactory

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import java.util.Calendar
import java.util.Locale

/**
 * Digital Clock Style Widget Provider
 * Unified provider for all Digital Clock Style variants. The variant is read from
 * the "digitalClockStyle_widgetStyle" key in SharedPreferences (default "dcs1").
 *
 * SharedPreferences:
 * - digitalClockStyle_<key>_<styleSuffix> (e.g. digitalClockStyle_bgColor_dcs1)
 */
class DigitalClockStyleWidgetProvider : AppWidgetProvider() {

    companion object {
        /** Redraws every placed styled digital clock. */
        fun updateDigitalClockStyleWidgets(context: Context) = WidgetRenderer.updateDigitalClockStyleWidgets(context)

        const val DEFAULT_INDEX = 0

        /** Builds a namespaced SharedPreferences key for this widget's style. */
        fun buildPrefKey(styleSuffix: String, key: String): String = "digitalClockStyle_${key}_${styleSuffix}"

        /**
         * Builds and pushes the whole widget for one id in a fixed order: resolve the style
         * suffix, size the background from the host's options, read settings, format time and
         * date, draw the bitmaps, then call updateAppWidget last. Any exception aborts the pass
         * before updateAppWidget, so the host keeps showing what it last received.
         */
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // The stored active style selects the namespace that all later keys read from; a
                // missing or null entry means "dcs1", giving keys such as
                // digitalClockStyle_cornerRadius_dcs1.
                val styleSuffix =
                    prefs.getString("digitalClockStyle_widgetStyle", "dcs1")
                        ?: "dcs1"

                val widgetLayoutRes = R.layout.digital_clock_style_widget
                val layout = RemoteViews(context.packageName, widgetLayoutRes)
                // Called before this method's own setters, so the image, bitmap and visibility
                // calls below override anything it sets on the same views.
                WidgetStyler.applyStyle(context, layout)

                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val density = context.resources.displayMetrics.density
                // Reads the host's maximum width and height options in dp, defaulting to 250 by
                // 130 when the host supplies none.
                val minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250)
                val minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 130)
                // Converted to pixels with floors of 100 by 50 so the bitmap is never tiny or
                // zero-sized; for example 250 dp at density 2.75 gives 687 px, while 30 dp at
                // density 1 is raised to 100 px.
                val widthPx = maxOf((minWidthDp * density).toInt(), 100)
                val heightPx = maxOf((minHeightDp * density).toInt(), 50)

                // Numeric settings are looked up in this raw map and passed to WidgetUtils.toFloat
                // instead of being read with getFloat, which throws ClassCastException when the
                // stored value is an Int, Long or String.
                val allPrefs = prefs.all

                // ── Per-style preference reads ────────────────────────────────
                val bgCornerRadius = WidgetUtils.toFloat(
                    allPrefs[buildPrefKey(styleSuffix, "cornerRadius")],
                    24f,
                )
                val bgShowGradient = prefs.getBoolean(
                    buildPrefKey(styleSuffix, "showGradient"),
                    true,
                )
                val bgColor = WidgetUtils.parseHexOrDefault(
                    0xFF0D0D1A.toInt(),
                    prefs.getString(buildPrefKey(styleSuffix, "bgColor"), null),
                )
                val bgAlpha = WidgetUtils.toFloat(
                    allPrefs[buildPrefKey(styleSuffix, "bgAlpha")],
                    0f,
                )
                val gradEndColor = WidgetUtils.parseHexOrDefault(
                    0xFF1A1A2E.toInt(),
                    prefs.getString(buildPrefKey(styleSuffix, "gradEndColor"), null),
                )
                val clockColor = WidgetUtils.parseHexOrDefault(
                    0xFFFFFFFF.toInt(),
                    prefs.getString(buildPrefKey(styleSuffix, "clockColor"), null),
                )
                val dateColor = WidgetUtils.parseHexOrDefault(
                    0xCCFFFFFF.toInt(),
                    prefs.getString(buildPrefKey(styleSuffix, "dateColor"), null),
                )
                val hijriColor = WidgetUtils.parseHexOrDefault(
                    0xCCFFFFFF.toInt(),
                    prefs.getString(buildPrefKey(styleSuffix, "hijriColor"), null),
                )
                val clockSize = WidgetUtils.toFloat(
                    allPrefs[buildPrefKey(styleSuffix, "clockSize")],
                    55f,
                )
                val dateSize = WidgetUtils.toFloat(
                    allPrefs[buildPrefKey(styleSuffix, "dateSize")],
                    14f,
                )
                val hijriSize = WidgetUtils.toFloat(
                    allPrefs[buildPrefKey(styleSuffix, "hijriSize")],
                    12f,
                )
                val showDate = prefs.getBoolean(
                    buildPrefKey(styleSuffix, "showDate"),
                    true,
                )
                val showDayName = prefs.getBoolean(
                    buildPrefKey(styleSuffix, "showDayName"),
                    true,
                )
                val clockFontStyle = prefs.getString(
                    buildPrefKey(styleSuffix, "clockFontStyle"),
                    "bold",
                )
                // A null value, or any value other than exactly "regular", counts as bold, because
                // equals on a null String? returns false.
                val isclockFontStyleRegular =
                    clockFontStyle.equals("regular")

                // ✅ إعداد 12 ساعة — global_use12h
                val use12h = prefs.getBoolean("global_use12h", true)

                val dateFormatName = prefs.getString(
                    buildPrefKey(styleSuffix, "dateFormatType"),
                    "D_MONTH_AR_Y",
                ) ?: "D_MONTH_AR_Y"
                // ✅ تاريخ هجري مصحح (لو إعدادات hijriOffset موجودة)
                val dateData = DateFormatter.currentDate(prefs.getInt("hijriOffset", 0))
                // unknown stored names fall back to D_MONTH_AR_Y
                val dateFormatType = try {
                    // valueOf throws IllegalArgumentException for a name with no matching
                    // constant, including a case mismatch; the catch turns that into the default
                    // rather than aborting the whole update.
                    DateFormatType.valueOf(dateFormatName)
                } catch (e: Exception) {
                    DateFormatType.D_MONTH_AR_Y
                }
                // ── Resolve content ───────────────────────────────────────────
                val calendar = Calendar.getInstance()
                // Hour and minute come from the same Calendar instance in the device's default
                // time zone, so they describe one instant.
                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(Calendar.MINUTE)

                val timeText = if (use12h) {
                    // Maps 0..23 onto a 12-hour dial: 0 becomes 12, 13..23 drop by 12, and 1..12
                    // stay; for example 15:07 gives 03:07 and 00:05 gives 12:05. No AM/PM marker
                    // is added.
                    val h = when {
                        currentHour == 0 -> 12
                        currentHour > 12 -> currentHour - 12
                        else             -> currentHour
                    }
                    // Locale.US keeps the digits ASCII whatever the device locale, and %02d pads
                    // both fields, so the text is always five characters long.
                    String.format(Locale.US, "%02d:%02d", h, currentMinute)
                } else {
                    String.format(Locale.US, "%02d:%02d", currentHour, currentMinute)
                }

                // A stored per-style flag takes precedence; when none is stored, the app-wide
                // glass setting from WidgetUtils decides.
                val shouldGlass = prefs.getBoolean(
                    buildPrefKey(styleSuffix, "enableGlass"),
                    WidgetUtils.isGlassEnabled(context),
                )
                // Glass outranks the gradient flag, so showGradient matters only when glass is
                // off.
                val bgStyle = when {
                    shouldGlass -> BackgroundStyle.GLASS
                    bgShowGradient -> BackgroundStyle.GRADIENT
                    else -> BackgroundStyle.SOLID
                }
                // glass settings are read through this style's key namespace
                val glassCfg = if (shouldGlass) {
                    // The factory gets a key builder instead of fixed keys, so glass options
                    // resolve inside the same style namespace; it also gets the same corner radius
                    // used for the background.
                    GlassConfigFactory.create(
                        prefs,
                        { key -> buildPrefKey(styleSuffix, key) },
                        bgCornerRadius,
                    )
                } else null

                // Drawn at the pixel size computed above so the background fills the widget; an
                // unset bgAlpha defaults to 0 in this variant.
                val bitmap = CommonUtils.createGradientBitmap(
                    context,
                    BackgroundParams(bgStyle, widthPx, heightPx, bgCornerRadius, density, bgColor, bgAlpha, gradEndColor, glassCfg),
                )
                layout.setImageViewBitmap(R.id.bgImage, bitmap)
                // Clears any tint and forces full image opacity, so transparency comes only from
                // the drawn bitmap.
                layout.setInt(R.id.bgImage, "setColorFilter", Color.TRANSPARENT)
                layout.setInt(R.id.bgImage, "setImageAlpha", 255)

                // ✅ رقم بخط كبير — خط الساعة
                val clockFont = FontRegistry.getTypeface(context,"appfont23").run{
                    // Typeface.create with BOLD derives a bold face from the registry font; the
                    // regular setting uses the registry font unchanged.
                    if(!isclockFontStyleRegular){
                        Typeface.create(this, Typeface.BOLD)
                    } else{
                        this
                    }
                }
                // The time goes onto an image view as a bitmap, which lets the registry typeface
                // and chosen size be applied; RemoteViews cannot set a Typeface object on a remote
                // TextView.
                layout.setImageViewBitmap(R.id.clockText, WidgetRenderer.createClockTextBitmap(clockSize, clockColor, context, clockFont, timeText))

                // ✅ التاريخ — يختفي إذا الإعداد "لا"
                if (showDate) {
                    val formattedDate = DateFormatter.format(dateData, dateFormatType, "western")
                    // A blank formatter result hides the row instead of showing an empty bitmap.
                    if (!formattedDate.isBlank()) {
                        layout.setViewVisibility(R.id.dateText, View.VISIBLE)
                        layout.setImageViewBitmap(R.id.dateText, WidgetRenderer.createClockTextBitmap(dateSize, dateColor, context, FontRegistry.getTypeface(context,"appfont14"), formattedDate))
                    } else {
                        layout.setViewVisibility(R.id.dateText, View.GONE)
                    }
                } else {
                    layout.setViewVisibility(R.id.dateText, View.GONE)
                }

                // This provider always hides gregorianDate.
                layout.setViewVisibility(R.id.gregorianDate, View.GONE)
                // The tap action is bound to the layout's root background id and is told the
                // active style suffix.
                WidgetRenderer.setClickAction(context, layout, android.R.id.background, styleSuffix)
                // Pushing comes last so the host never receives a partly built layout from this
                // pass.
                appWidgetManager.updateAppWidget(appWidgetId, layout)

            } catch (e: Exception) {
                // Only the message goes to the error log; the stack trace is printed to standard
                // error.
                Log.e("DigitalClockStyle", "❌ Error: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Resize events redraw only this widget, so the background bitmap follows the new maximum
     * width and height.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    /**
     * Runs when the first instance of this provider is placed; it schedules the shared update jobs
     * through WidgetHelper.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        if (WidgetUtils.isBackgroundServiceEnabled(context)) WidgetHelper.scheduleAllUpdates(context)
        else WidgetHelper.scheduleAllUpdates(context)
    }

    override fun onDisabled(context: Context) { super.onDisabled(context) }

    /**
     * super.onReceive dispatches the standard widget callbacks first, so ACTION_APPWIDGET_UPDATE
     * runs onUpdate for its ids and is then followed by WidgetRenderer's redraw of every styled
     * clock. Time and date change broadcasts also trigger that redraw, so the text follows changes
     * to the clock.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED -> WidgetRenderer.updateDigitalClockStyleWidgets(context)
        }
    }

    /**
     * Each id is drawn on its own; a failure inside updateWidget is caught there and does not stop
     * the loop.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) updateWidget(widgetId, appWidgetManager, context)
    }
}
