/*
 * Renders a one-line date home-screen widget. Every update path (onUpdate, size changes, and date
 * or time broadcasts) ends in updateWidget or render.updateDateLineWidgets. updateWidget reads all
 * settings from the shared "HomeWidgetPreferences" file; the active style name is stored under
 * "dateLine_widgetStyle" and each per-style key is built by prefKey. It then formats the date,
 * draws a background bitmap and a text bitmap, and pushes one RemoteViews to the widget id.
 * Nothing is cached between calls, so each redraw reflects the current preferences and the current
 * date.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import app.calendar.BackgroundParams
import app.calendar.BackgroundStyle
import app.calendar.DateFormatType
import app.calendar.DateFormatter
import app.calendar.WidgetUtils
import app.bitmap.CommonUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.ProviderDispatch
import render.createLineTextBitmap
import render.setClickAction
import render.updateDateLineWidgets
import effects.BackgroundEffectFactory

class DateLineWidgetProvider : AppWidgetProvider() {
    /**
     * Redraws each requested id separately. An exception for one id is caught inside updateWidget,
     * so the remaining ids still update.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            updateWidget(id, appWidgetManager, context)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: android.os.Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A size change alters the max width and height options that set the bitmap sizes, so the
        // widget is redrawn at once to match them.
        updateWidget(appWidgetId, appWidgetManager, context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val serviceEnabled = WidgetUtils.isBackgroundServiceEnabled(context)
        if (serviceEnabled) {
            WidgetHelper.scheduleAllUpdates(context)
        } else {
            WidgetHelper.scheduleAllUpdates(context)
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // After the base class dispatch, update, date-change and time-set broadcasts also redraw
        // all placed widgets through the companion's updateDateLineWidgets, which ends in
        // render.updateDateLineWidgets.
        super.onReceive(context, intent)
        when (intent.action) {
            "android.appwidget.action.APPWIDGET_UPDATE",
            "android.intent.action.DATE_CHANGED",
            "android.intent.action.TIME_SET" -> {
                updateDateLineWidgets(context)
            }
        }
    }

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateDateLineWidgets(context: Context) = render.updateDateLineWidgets(context)

        private const val DEFAULT_VALUE = 0

        /**
         * Builds per-style keys; for example prefKey("dl1", "font") gives "dateLine_font_dl1". One
         * render must use the same style name for every setting it reads.
         */
        fun prefKey(styleName: String, key: String) = "dateLine_${key}_$styleName"

        /**
         * Renders a single widget id from start to finish. If any step throws, the exception is
         * logged under the "DateLine" tag and no update is sent for that id.
         */
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // Falls back to style "dl1" when none is saved, so prefKey always receives a
                // non-null name.
                val styleName = prefs.getString("dateLine_widgetStyle", "dl1") ?: "dl1"
                val preferences = prefs.all

                val views = RemoteViews(context.packageName, R.layout.date_line_widget).apply {
                    WidgetStyler.applyStyle(context, this)
                }

                val density = context.resources.displayMetrics.density
                val opts = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // Sizes come from the max width and height options. For example, 250 dp at density
                // 2.0 gives 500 px, and any result under 100 px (width) or 30 px (height) is
                // raised to that floor.
                val minWidthDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250)
                val minHeightDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 40)
                var scaledWidthPx = (minWidthDp * density).toInt().takeIf { it >= 100 } ?: 100
                var scaledHeightPx = (minHeightDp * density).toInt().takeIf { it >= 30 } ?: 30

                val effectiveFontName = prefs.getString(prefKey(styleName, "font"), "ayman19") ?: "ayman19"
                val effectiveNumberFormat = prefs.getString(prefKey(styleName, "numberFormat"), "arabic") ?: "arabic"

                // The corner radius in dp feeds both the glass config and the background params.
                // It is read from the raw preference map through WidgetUtils.toFloat, with a
                // default of 20.
                val effectiveBorderRadiusDp = WidgetUtils.toFloat(preferences[prefKey(styleName, "cornerRadius")], 20f)

                val dlShowGradient = prefs.getBoolean(prefKey(styleName, "showGradient"), true)
                val dlBgColor = WidgetUtils.parseHexOrDefault(0xFF1A1A2E.toInt(), prefs.getString(prefKey(styleName, "bgColor"), null))
                val dlBgOpacity = WidgetUtils.toFloat(preferences[prefKey(styleName, "bgAlpha")], 0f)
                val dlGradEndColor = WidgetUtils.parseHexOrDefault(0xFF0D0D1A.toInt(), prefs.getString(prefKey(styleName, "gradEndColor"), null))
                val dlTextColor = WidgetUtils.parseHexOrDefault(0xFFFFFFFF.toInt(), prefs.getString(prefKey(styleName, "textColor"), null))
                val dlTextSize = WidgetUtils.toFloat(preferences[prefKey(styleName, "textSize")], 16f)
                val dlDisplayMode = prefs.getString(prefKey(styleName, "displayMode"), "gregorian") ?: "gregorian"
                val dlDualSeparator = prefs.getString(prefKey(styleName, "dualSeparator"), " • ") ?: " • "
                val dlDateFormatTypeValue = prefs.getString(prefKey(styleName, "dateFormatType"), "D_MONTH_AR_Y") ?: "D_MONTH_AR_Y"

                // Glass config (prefs + factory builder)
                val dlEnableGlass = prefs.getBoolean(prefKey(styleName, "enableGlass"), WidgetUtils.isGlassEnabled(context))
                val dlGlassConfig = if (dlEnableGlass) {
                    BackgroundEffectFactory.buildGlassConfig(prefs, ProviderDispatch(styleName, 2), effectiveBorderRadiusDp)
                } else null

                val effectiveFontStyle = FontRegistry.getTypeface(context, effectiveFontName)
                // A single DateData from currentDate(hijriOffset) feeds every display mode below.
                val hijriOffset = prefs.getInt("hijriOffset", DEFAULT_VALUE)
                val hijriCal = DateFormatter.currentDate(hijriOffset)

                // Date formatting (single line)
                val formattedDate = when (dlDisplayMode) {
                    "hijri" -> {
                        // An unknown or missing name falls back to D_MONTH_AR_Y, which maps to
                        // HIJRI_D_MONTH_Y. DAY_D_MONTH maps to HIJRI_DAY_D_MONTH, the two Hijri
                        // types keep themselves, and any other valid type becomes
                        // HIJRI_D_MONTH_Y_H.
                        val type = try { DateFormatType.valueOf(dlDateFormatTypeValue) } catch (e: Exception) { DateFormatType.D_MONTH_AR_Y }
                        val targetHijriType = when (type) {
                            DateFormatType.D_MONTH_AR_Y -> DateFormatType.HIJRI_D_MONTH_Y
                            DateFormatType.DAY_D_MONTH -> DateFormatType.HIJRI_DAY_D_MONTH
                            DateFormatType.HIJRI_D_MONTH_Y_H -> DateFormatType.HIJRI_D_MONTH_Y_H
                            DateFormatType.HIJRI_DAY_D_MONTH -> DateFormatType.HIJRI_DAY_D_MONTH
                            else -> DateFormatType.HIJRI_D_MONTH_Y_H
                        }
                        DateFormatter.format(hijriCal, targetHijriType, effectiveNumberFormat)
                    }
                    "both" -> {
                        // Joins the stored format and the fixed HIJRI_D_MONTH_Y form with the
                        // separator; with the default separator the result reads "<first> •
                        // <hijri>".
                        val type = try { DateFormatType.valueOf(dlDateFormatTypeValue) } catch (e: Exception) { DateFormatType.D_MONTH_AR_Y }
                        val g = DateFormatter.format(hijriCal, type, effectiveNumberFormat)
                        val h = DateFormatter.format(hijriCal, DateFormatType.HIJRI_D_MONTH_Y, effectiveNumberFormat)
                        "$g$dlDualSeparator$h"
                    }
                    else -> { // gregorian
                        // Any mode other than "hijri" or "both" lands here and uses the stored
                        // format type directly, with the same fallback on a bad name.
                        val type = try { DateFormatType.valueOf(dlDateFormatTypeValue) } catch (e: Exception) { DateFormatType.D_MONTH_AR_Y }
                        DateFormatter.format(hijriCal, type, effectiveNumberFormat)
                    }
                }

                // Glass takes priority over gradient, and solid is used only when both are off.
                // For example, glass off with showGradient at its default of true gives GRADIENT.
                val renderStyle = when {
                    dlEnableGlass -> BackgroundStyle.GLASS
                    dlShowGradient -> BackgroundStyle.GRADIENT
                    else -> BackgroundStyle.SOLID
                }
                val bgParams = BackgroundParams(
                    style = renderStyle,
                    width = scaledWidthPx,
                    height = scaledHeightPx,
                    density = density,
                    bgColor = dlBgColor,
                    bgAlpha = dlBgOpacity,
                    gradEndColor = dlGradEndColor,
                    glassConfig = dlGlassConfig,
                    cornerRadius = effectiveBorderRadiusDp
                )
                // The background is drawn at the widget's pixel size, using the radius in dp and
                // the screen density, and is then set as the container image.
                val bgBitmap = CommonUtils.createGradientBitmap(context, bgParams)
                views.setImageViewBitmap(R.id.widget_container, bgBitmap)
                // إعادة ضبط فلتر اللون والشفافية لضمان استخدام ألوان ولدرجات الشفافية من الخلفية الطبقية (Glass/Gradient/Solid)
                views.setInt(R.id.widget_container, "setColorFilter", 0)
                views.setInt(R.id.widget_container, "setImageAlpha", 255)

                // A blank date hides the text view entirely instead of drawing an empty bitmap.
                if (!formattedDate.isBlank()) {
                    views.setViewVisibility(R.id.date_line, View.VISIBLE)
                    views.setImageViewBitmap(R.id.date_line, createLineTextBitmap(dlTextSize, dlTextColor, context, effectiveFontStyle, formattedDate))
                } else {
                    views.setViewVisibility(R.id.date_line, View.GONE)
                }

                // Tapping the widget background runs the click action for the current style.
                setClickAction(context, views, android.R.id.background, styleName)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                WidgetHelpers.logErrorWithException("❌ Error: ", e.message, "DateLine", e)
            }
        }
    }
}
