/*
 * Renders the plain digital clock widget through the same pipeline as the styled variant, but with
 * its own digitalClock_ preference namespace, its own layout and fonts loaded from asset files.
 * updateWidget does all the work for one widget id: it picks the active style suffix, sizes and
 * draws the background, formats time and date, turns both into bitmaps, and pushes the
 * RemoteViews. Framework callbacks reach it per id through onUpdate and onAppWidgetOptionsChanged,
 * and onReceive forwards update broadcasts to WidgetRenderer. Nothing is cached between calls:
 * both fonts are loaded from assets again and the time is re-read on every pass.
 */
package com.bravovel.widget

import style.WidgetStyler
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
 * Digital Clock Widget Provider
 * The style variant is read from the "digitalClock_widgetStyle" key in
 * SharedPreferences (default "DigitalClockWidgetProvider").
 *
 * SharedPreferences:
 * - digitalClock_<key>_<styleSuffix>
 * - global_use12h for the 12h/24h format
 * - hijriOffset for the date offset
 */
class DigitalClockWidgetProvider : AppWidgetProvider() {

    companion object {
        const val DEFAULT_INDEX = 0

        /** Redraws every placed digital clock. */
        fun updateDigitalClockWidgets(context: Context) = WidgetRenderer.updateDigitalClockWidgets(context)

        /** Builds a namespaced SharedPreferences key for this widget's style. */
        fun buildPrefKey(styleSuffix: String, key: String): String = "digitalClock_${key}_${styleSuffix}"

        /**
         * Runs one complete draw for a single id: read settings, compute sizes and text, build
         * bitmaps, then push the layout. A thrown exception anywhere skips the push, leaving the
         * widget's previous content in place.
         */
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // A missing or null active-style entry falls back to the provider's own class
                // name, which then becomes the suffix of every key read below.
                val styleSuffix =
                    prefs.getString("digitalClock_widgetStyle", "DigitalClockWidgetProvider")
                        ?: "DigitalClockWidgetProvider"

                val widgetLayoutRes = R.layout.digital_clock_widget
                val layout = RemoteViews(context.packageName, widgetLayoutRes)
                // Called before this method's own setters so that the later image and visibility
                // calls take precedence on shared views.
                WidgetStyler.applyStyle(context, layout)

                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val density = context.resources.displayMetrics.density
                // Uses the host-reported maximum size in dp, or 250 by 130 when the options bundle
                // lacks those entries.
                val minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250)
                val minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 130)
                // Density scaling with minimums of 100 px wide and 50 px high; for example 130 dp
                // at density 3 gives 390 px, and 40 dp high at density 1 is raised to 50 px.
                val widthPx = maxOf((minWidthDp * density).toInt(), 100)
                val heightPx = maxOf((minHeightDp * density).toInt(), 50)

                // The raw map lets WidgetUtils.toFloat accept a number stored under any type,
                // where getFloat would throw ClassCastException on a non-Float value.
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
                // Unlike the styled variant, an unset bgAlpha here defaults to 0.95.
                val bgAlpha = WidgetUtils.toFloat(
                    allPrefs[buildPrefKey(styleSuffix, "bgAlpha")],
                    0.95f,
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
                // A null value compares unequal, so only the exact string "regular" selects the
                // normal weight.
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
                    // An unrecognised or differently cased name makes valueOf throw
                    // IllegalArgumentException, which the catch absorbs so the rest of the widget
                    // still renders.
                    DateFormatType.valueOf(dateFormatName)
                } catch (e: Exception) {
                    DateFormatType.D_MONTH_AR_Y
                }
                // ── Resolve content ───────────────────────────────────────────
                val calendar = Calendar.getInstance()
                // Both fields are taken from one Calendar snapshot in the default time zone, so
                // they cannot straddle a minute change.
                val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
                val currentMinute = calendar.get(Calendar.MINUTE)

                // ✅ تنسيق الساعة: 12/24 حسب الإعداد
                val timeText = if (use12h) {
                    // 0 shows as 12 and 13..23 are reduced by 12, while 1..12 are unchanged; for
                    // example 23:45 gives 11:45 and 12:30 stays 12:30, with no AM/PM suffix.
                    val h = when {
                        currentHour == 0 -> 12
                        currentHour > 12 -> currentHour - 12
                        else             -> currentHour
                    }
                    // Fixed Locale.US gives ASCII digits in any locale; zero-padding keeps the
                    // "HH:MM" width constant.
                    String.format(Locale.US, "%02d:%02d", h, currentMinute)
                } else {
                    String.format(Locale.US, "%02d:%02d", currentHour, currentMinute)
                }

                // A per-style stored flag wins; without one, the global glass setting is the
                // default.
                val shouldGlass = prefs.getBoolean(
                    buildPrefKey(styleSuffix, "enableGlass"),
                    WidgetUtils.isGlassEnabled(context),
                )
                // When glass is on, the gradient setting is ignored; SOLID applies only when both
                // are off.
                val bgStyle = when {
                    shouldGlass -> BackgroundStyle.GLASS
                    bgShowGradient -> BackgroundStyle.GRADIENT
                    else -> BackgroundStyle.SOLID
                }
                // glass settings are read through this style's key namespace
                val glassCfg = if (shouldGlass) {
                    // Receives a lambda that maps bare names into this style's key namespace, plus
                    // the background corner radius, so the glass settings share the style's
                    // storage and shape.
                    GlassConfigFactory.create(
                        prefs,
                        { key -> buildPrefKey(styleSuffix, key) },
                        bgCornerRadius,
                    )
                } else null

                // The background is drawn at the computed pixel size, using the chosen style,
                // colours, alpha and any glass config.
                val bitmap = CommonUtils.createGradientBitmap(
                    context,
                    BackgroundParams(bgStyle, widthPx, heightPx, bgCornerRadius, density, bgColor, bgAlpha, gradEndColor, glassCfg),
                )
                layout.setImageViewBitmap(R.id.bgImage, bitmap)
                // Removes any tint and sets full image opacity, so only the bitmap's own alpha
                // determines translucency.
                layout.setInt(R.id.bgImage, "setColorFilter", Color.TRANSPARENT)
                layout.setInt(R.id.bgImage, "setImageAlpha", 255)

                // ✅ رقم بخط كبير — خط الساعة
                val customFont = try {
                    // createFromAsset throws when the asset is missing or unreadable; the catch
                    // substitutes the system bold face so the clock still renders.
                    Typeface.createFromAsset(context.assets, "fonts/appfont20.ttf")
                } catch (e: Exception) {
                    Typeface.DEFAULT_BOLD
                }
                // Both branches build a new Typeface with an explicit style, so the regular
                // setting yields NORMAL and any other value yields BOLD, whichever base face was
                // loaded.
                val clockFont = customFont.run {
                    if(!isclockFontStyleRegular){
                        Typeface.create(this, Typeface.BOLD)
                    }else{
                        Typeface.create(this, Typeface.NORMAL)
                    }
                }
                // The time is set as a bitmap on an image view, which lets the asset font and size
                // apply where a remote TextView cannot take a Typeface object.
                layout.setImageViewBitmap(R.id.clockText, WidgetRenderer.createDigitalTextBitmap(clockSize, clockColor, context, clockFont, timeText))

                // ✅ التاريخ داخل الودجت — يختفي إذا الإعداد "لا"
                if (showDate) {
                    val formattedDate = DateFormatter.format(dateData, dateFormatType, "western")
                    // A blank formatted string hides the date row rather than drawing an empty
                    // image.
                    if (!formattedDate.isBlank()) {
                        layout.setViewVisibility(R.id.dateText, View.VISIBLE)
                        // A failed asset load makes the try yield null, which the elvis replaces
                        // with Typeface.DEFAULT.
                        val dateFont = try {
                            Typeface.createFromAsset(context.assets, "fonts/appfont14.ttf")
                        } catch (_: Exception) {
                            null
                        } ?: Typeface.DEFAULT
                        layout.setImageViewBitmap(R.id.dateText, WidgetRenderer.createDigitalTextBitmap(dateSize, dateColor, context, dateFont, formattedDate))
                    } else {
                        layout.setViewVisibility(R.id.dateText, View.GONE)
                    }
                } else {
                    layout.setViewVisibility(R.id.dateText, View.GONE)
                }

                // gregorianDate is hidden on every pass.
                layout.setViewVisibility(R.id.gregorianDate, View.GONE)
                // The click action is attached to the root background view and is told the active
                // style suffix.
                WidgetRenderer.setClickAction(context, layout, android.R.id.background, styleSuffix)
                // The single push at the end delivers the fully built layout for this id.
                appWidgetManager.updateAppWidget(appWidgetId, layout)

            } catch (e: Exception) {
                // Only the exception message is logged; the trace goes to standard error through
                // printStackTrace.
                Log.e("DigitalClock", "❌ Error: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * A resize redraws just this id so the background bitmap matches the new bounds.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    /**
     * Runs when the first widget of this provider is placed and schedules the shared update jobs
     * through WidgetHelper.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        if (WidgetUtils.isBackgroundServiceEnabled(context)) WidgetHelper.scheduleAllUpdates(context)
        else WidgetHelper.scheduleAllUpdates(context)
    }

    override fun onDisabled(context: Context) { super.onDisabled(context) }

    /**
     * After super.onReceive has run onUpdate for the broadcast's ids, an ACTION_APPWIDGET_UPDATE
     * also makes WidgetRenderer redraw every digital clock. No other action gets a redraw from
     * this provider.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> WidgetRenderer.updateDigitalClockWidgets(context)
        }
    }

    /**
     * Each requested id is drawn separately, and errors are contained inside updateWidget so the
     * remaining ids still update.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) updateWidget(widgetId, appWidgetManager, context)
    }
}
