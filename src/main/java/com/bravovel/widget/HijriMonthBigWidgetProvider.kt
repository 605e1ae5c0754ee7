/*
 * Builds a large month widget from layered RemoteViews parts: a background bitmap, a badge bitmap
 * with the day number, a month image resource and a rendered info-text bitmap. updateWidget reads
 * per-style settings from "HomeWidgetPreferences" under keys from prefKey, computes the date data
 * with the stored Hijri offset and picks a glass, gradient or solid background. It then sets each
 * layer on the view and calls updateAppWidget. onUpdate and onAppWidgetOptionsChanged call
 * updateWidget per id, while update and date-change broadcasts go to
 * render.refreshHijriMonthBigWidgets. Errors are logged with a stack trace, and the widget keeps
 * its previous view.
 */
package com.bravovel.widget

import styling.WidgetStyler

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import app.bitmap.CommonUtils
import app.widget.render.FontRegistry
import render.WidgetRenderer
import render.createRoundedBadgeBitmap
import render.createHijriMonthBitmap
import render.refreshHijriMonthBigWidgets

import alarm.AlarmScheduler
import app.scheduler.WidgetHelper
import app.calendar.BackgroundParams
import app.calendar.BackgroundStyle
import app.calendar.DateFormatType
import app.calendar.DateFormatter
import app.calendar.MonthImageSets
import app.calendar.WidgetUpsellHelper
import support.WidgetUtils

/**
 * The redraw logic lives in the companion object, so it can be called with just a Context and
 * AppWidgetManager.
 */
class HijriMonthBigWidgetProvider : AppWidgetProvider() {

    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun refreshHijriMonthBigWidgets(context: Context) = render.refreshHijriMonthBigWidgets(context)


        /**
         * Builds keys such as prefKey("hmb1", "bgColor") = "hijriMonthBig_bgColor_hmb1"; every
         * setting below is read through it with the active style.
         */
        fun prefKey(styleId: String, key: String) =
            "hijriMonthBig_${key}_$styleId"

        fun updateWidget(
            widgetId: Int,
            appWidgetManager: AppWidgetManager,
            context: Context
        ) {
            try {
                // The base style is applied to the fresh RemoteViews before any layer is set on
                // it.
                val views     = RemoteViews(context.packageName, R.layout.widget_hmb1_layout)
                WidgetStyler.applyBaseStyle(context, views)
                // Fallback style id, used only when no active style is stored.
                val styleId   = "hmb1"

                // --- DIMENSIONS ---
                val size = WidgetUpsellHelper.computeWidgetSize(
                    ctx              = context,
                    mgr              = appWidgetManager,
                    appWidgetId      = widgetId,
                    defaultWidthDp   = 150,
                    defaultHeightDp  = 150
                )
                // The pixel size comes from WidgetUpsellHelper.computeWidgetSize, with 150x150 dp
                // as the default when the host reports nothing usable.
                val widthPx   = size.widthPx
                val heightPx  = size.heightPx
                val density   = context.resources.displayMetrics.density

                // --- PREFERENCES ---
                val prefs     = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // A stored style name replaces "hmb1", and every prefKey call below uses it.
                val activeStyle = prefs.getString("hijriMonthBig_widgetStyle", styleId) ?: styleId

                // The raw set name, "simple" by default, is normalised before it is used for the
                // month image lookup.
                val monthImageSetPref = MonthImageSets.normalizeSet(
                    prefs.getString(prefKey(activeStyle, "monthImageSet"), "simple")
                )

                // The radius is used in dp for the background and glass config, and multiplied by
                // density for the badge.
                val cornerRadiusPref = WidgetUtils.toFloat(prefs.all[prefKey(activeStyle, "cornerRadius")], 150f)

                val showGradient     = prefs.getBoolean(prefKey(activeStyle, "showGradient"), true)
                val bgColorPref      = WidgetUtils.parseHexOrDefault(0xFF2196F3.toInt(), prefs.getString(prefKey(activeStyle, "bgColor"), null))
                val bgAlpha          = WidgetUtils.toFloat(prefs.all[prefKey(activeStyle, "bgAlpha")], 0f)
                val gradEndColor     = WidgetUtils.parseHexOrDefault(0xFF1A1A2E.toInt(), prefs.getString(prefKey(activeStyle, "gradEndColor"), null))
                val bigNumberColorPref = WidgetUtils.parseHexOrDefault(Color.WHITE, prefs.getString(prefKey(activeStyle, "bigNumberColor"), null))
                // Stored as a 0..1 fraction and turned into a 0..255 alpha for the badge: the
                // default 0.07 gives (255 * 0.07).toInt() = 17.
                val bigNumberAlphaPct  = WidgetUtils.toFloat(prefs.all[prefKey(activeStyle, "bigNumberAlpha")], 0.07f)
                val monthImageColor    = WidgetUtils.parseHexOrDefault(Color.WHITE, prefs.getString(prefKey(activeStyle, "monthImageColor"), null))
                val infoTextColor      = WidgetUtils.parseHexOrDefault(Color.WHITE, prefs.getString(prefKey(activeStyle, "infoTextColor"), null))

                val infoTextSizePref   = WidgetUtils.toFloat(prefs.all[prefKey(activeStyle, "infoTextSize")], 16f)
                // 0, the default, means no maximum width is set on the month image.
                val monthImageWidthPref = WidgetUtils.toFloat(prefs.all[prefKey(activeStyle, "monthImageWidth")], 0f)
                val bigNumberScalePref  = WidgetUtils.toFloat(prefs.all[prefKey(activeStyle, "bigNumberScale")], 0.9f)

                // These getString results stay nullable; the elvis fallbacks at the typeface
                // lookups cover a stored null.
                val numberFontFamilyPref = prefs.getString(prefKey(activeStyle, "numberFontFamily"), "english31")
                val infoFontFamilyPref   = prefs.getString(prefKey(activeStyle, "infoFontFamily"), "ayman19")
                val numberFormat         = prefs.getString(prefKey(activeStyle, "numberFormat"), "western") ?: "western"
                // Only "gregorian" changes the big number; any other value shows the Hijri day.
                val calendarType         = prefs.getString(prefKey(activeStyle, "calendarType"), "hijri") ?: "hijri"
                val dateFormatType       = prefs.getString(prefKey(activeStyle, "dateFormatType"), "DUAL_FULL_AR") ?: "DUAL_FULL_AR"

                // --- APPLY STYLES ---
                val typeface = FontRegistry.getTypeface(context, numberFontFamilyPref ?: "english31")
                val infoTypeface = FontRegistry.getTypeface(context, infoFontFamilyPref ?: "ayman19")

                // --- CALCULATE DATA ---
                val data = DateFormatter.computeDateData(prefs.getInt("hijriOffset", 0))

                // An unknown format name throws in valueOf and falls back to DUAL_FULL_AR.
                val dateFormat = try { DateFormatType.valueOf(dateFormatType) } catch (e: Exception) { DateFormatType.DUAL_FULL_AR }

                // --- GLASS CONFIG ---
                val glassConfig = AlarmScheduler.readGlassConfig(cornerRadiusPref, context, prefKey(activeStyle, "enableGlass"))
                // One radius drives both the background shape and the badge corners.
                val finalCornerRadius = cornerRadiusPref  // يُستخدم للخلفية وللرقم الكبير

                // A non-null glassConfig takes precedence over showGradient; SOLID is used only
                // when both are off.
                val bgStyle = when {
                    glassConfig != null -> BackgroundStyle.GLASS
                    showGradient        -> BackgroundStyle.GRADIENT
                    else                -> BackgroundStyle.SOLID
                }

                // 1. Background
                views.setImageViewBitmap(R.id.backgroundImage, CommonUtils.createGradientBitmap(context,
                    BackgroundParams(
                        style        = bgStyle,
                        width        = widthPx,
                        height       = heightPx,
                        cornerRadius = finalCornerRadius,
                        density      = density,
                        bgColor      = bgColorPref,
                        bgAlpha      = bgAlpha,
                        gradEndColor = gradEndColor,
                        glassConfig  = glassConfig
                    )
                ))

                // 2. إزالة أي فلتر من الخلفية
                views.setInt(R.id.backgroundImage, "setColorFilter", 0)
                // Together with the color filter reset above, this makes the background bitmap
                // show at full opacity and untinted, whatever earlier RemoteViews calls set on the
                // view.
                views.setInt(R.id.backgroundImage, "setImageAlpha", 255)

                // 3. Big Number
                val bigNumberStr = if (calendarType == "gregorian") WidgetUtils.localizeDigits(data.gregDay.toString(), numberFormat) else WidgetUtils.localizeDigits(data.hijriDay.toString(), numberFormat)

                // The badge takes the full widget size, the alpha from bigNumberAlphaPct and a
                // pixel radius, for example 150 dp * 2.75 = 412.5 px.
                views.setImageViewBitmap(R.id.bigNumberBadge, createRoundedBadgeBitmap(bigNumberStr,
                    bigNumberColorPref, (255 * bigNumberAlphaPct).toInt(), widthPx, heightPx,
                    typeface, finalCornerRadius * density, bigNumberScalePref
                ))

                // 4. Hijri Month Image
                val imageRes = MonthImageSets.resolveMonthImage(context, data.hijriMonthIndex + 1, monthImageSetPref, 2131165801)
                views.setImageViewResource(R.id.monthImage, imageRes)
                // The month image is tinted with monthImageColor through setColorFilter.
                views.setInt(R.id.monthImage, "setColorFilter", monthImageColor)

                // تطبيق حجم الصورة max-width
                if (monthImageWidthPref > 0) {
                    // The dp width becomes pixels, for example 120 dp at density 2 gives a 240 px
                    // maximum width.
                    views.setInt(R.id.monthImage, "setMaxWidth", (monthImageWidthPref * density).toInt())
                }

                // 5. Info Text
                val formattedText = DateFormatter.formatDate(data, dateFormat, numberFormat)
                // Blank text hides the view, so no empty text bitmap is rendered or shown.
                if (!formattedText.isBlank()) {
                    views.setViewVisibility(R.id.infoTextImage, View.VISIBLE)
                    views.setImageViewBitmap(R.id.infoTextImage, createHijriMonthBitmap(infoTextSizePref, infoTextColor, context, infoTypeface, formattedText))
                } else {
                    views.setViewVisibility(R.id.infoTextImage, View.GONE)
                }

                // Click action on background

                WidgetRenderer.setClickAction(context, views, android.R.id.background, activeStyle)

                // Sends the fully built RemoteViews with all layers to this one widget id.
                appWidgetManager.updateAppWidget(widgetId, views)

            } catch (e: Exception) {
                Log.e("HijriMonthBig", "❌ Error: ${e.message}")
                // Unlike the log line above, this also prints the full stack trace.
                e.printStackTrace()
            }
        }
    }

    override fun onAppWidgetOptionsChanged(
        ctx: Context, mgr: AppWidgetManager, id: Int, opts: Bundle
    ) {
        super.onAppWidgetOptionsChanged(ctx, mgr, id, opts)
        // A resize redraws with the sizes recomputed by computeWidgetSize.
        updateWidget(id, mgr, ctx)
    }

    override fun onUpdate(
        ctx: Context,
        mgr: AppWidgetManager,
        ids: IntArray
    ) {
        // Each id is redrawn synchronously on the thread that delivered onUpdate.
        for (id in ids) {
            updateWidget(id, mgr, ctx)
        }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        val action = intent.action ?: return
        // For these two actions the refresh runs synchronously inside onReceive, after the base
        // class has already dispatched the update broadcast to onUpdate.
        if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            action == Intent.ACTION_DATE_CHANGED
        ) {
            refreshHijriMonthBigWidgets(ctx)
        }
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        when {
            // Runs when the first instance is placed, and starts update scheduling through
            // WidgetHelper.scheduleAllUpdates.
            WidgetUtils.isBackgroundServiceEnabled(ctx) -> WidgetHelper.scheduleAllUpdates(ctx)
            else                                        -> WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onDisabled(ctx: Context) {
        // Only the default handling runs when the last instance is removed.
        super.onDisabled(ctx)
    }
}
