/*
 * Renders the salah card home-screen widget as one bitmap. updateWidget reads the active style id
 * from HomeWidgetPreferences and loads that style's appearance settings and the six stored prayer
 * times. It sizes the bitmap from the widget's reported options, draws it with
 * WidgetBitmaps.drawSalahCard, and pushes the image through a RemoteViews. onUpdate and
 * onAppWidgetOptionsChanged redraw specific ids. onReceive redraws every placed card through
 * WidgetBitmaps when the time or date changes. Styled settings are keyed through prefKey, so
 * changing salahCard_widgetStyle switches all of them at once.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer

class SalahCardWidgetProvider : AppWidgetProvider() {
    /**
     * Everything here is reachable without a provider instance; the overrides below only forward
     * to updateWidget or WidgetBitmaps.
     */
    companion object {
        val prayerNamesArabic = listOf(
            "الصبح", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"
        )
        val prayerKeys = listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha")
        val slotKeys = listOf("salah1", "salah2", "salah3", "salah4", "salah5", "salah6")

        /**
         * Default start and end colours for each of six gradients. Index i supplies the defaults
         * for the preference keys grad{i}Start and grad{i}End, so grad0 falls back to the first
         * pair.
         */
        val gradientColors = listOf(
            Color.parseColor("#4EC5B0") to Color.parseColor("#38A89D"),
            Color.parseColor("#FFB347") to Color.parseColor("#FF7F50"),
            Color.parseColor("#56CCF2") to Color.parseColor("#2F80ED"),
            Color.parseColor("#FF9A9E") to Color.parseColor("#FAD0C4"),
            Color.parseColor("#FF6B6B") to Color.parseColor("#C0392B"),
            Color.parseColor("#4A90D9") to Color.parseColor("#1C1C7A")
        )

        /**
         * Builds a per-style preference key; for example, prefKey("sc1", "font") gives
         * "salahCard_font_sc1".
         */
        fun prefKey(styleId: String, key: String): String = "salahCard_${key}_$styleId"

        /** Redraws every placed salah card. */
        @JvmStatic
        fun updateSalahCardWidgets(context: Context) = WidgetBitmaps.updateSalahCardWidgets(context)

        /**
         * Draws one card for appWidgetId. All preference reads, sizing and drawing sit inside one
         * try. Any exception is logged and updateAppWidget is skipped, so the widget keeps
         * whatever it last showed.
         */
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val sp = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                // The style id selects which set of salahCard_* keys is read. An absent value and
                // a stored null both give sc1.
                val styleId = sp.getString("salahCard_widgetStyle", "sc1") ?: "sc1"

                fun gS(key: String, def: String) = sp.getString(prefKey(styleId, key), def) ?: def
                // Reads through sp.all so a value stored as any type reaches the converter;
                // getFloat would throw ClassCastException when the stored value is not a Float.
                fun gF(key: String, def: Float) = WidgetBitmaps.toFloatOrDefault(sp.all[prefKey(styleId, key)], def)
                // Colours are stored as strings. The default and the raw string (null when the key
                // is absent) are both handed to parseHexOrKeep.
                fun gI(key: String, def: Int) = WidgetBitmaps.parseHexOrKeep(def, sp.getString(prefKey(styleId, key), null))

                val fontName = gS("font", "ayman3")
                val numberFormat = gS("numberFormat", "arabic")
                // The 12/24-hour choice uses a global key, not prefKey, so every style shares it.
                val use12h = sp.getBoolean("global_use12h", true)
                val cornerRadius = gF("cornerRadius", 18f)
                val gap = gF("gap", 8f)
                val padding = gF("padding", 8f)
                val nameSize = gF("nameSize", 18f)
                val timeSize = gF("timeSize", 22f)
                val prevNameSize = gF("prevNameSize", 13f)
                val prevTimeSize = gF("prevTimeSize", 16f)
                val gradAngle = gS("gradAngle", "horizontal")
                val watermarkAlpha = gF("watermarkAlpha", 0.25f)
                val nameColor = gI("nameColor", Color.WHITE)
                val timeColor = gI("timeColor", Color.WHITE)
                val bgColor = gI("bgColor", Color.parseColor("#1C1C1E"))
                val showPrev = sp.getBoolean(prefKey(styleId, "showPrev"), true)
                val prevDimAlpha = gF("prevDimAlpha", 0.7f)
                
                // Produces six start colours, one per gradientColors entry, each overridable per
                // style by grad{i}Start; gradEndArray does the same for the end colours with
                // grad{i}End.
                val gradStartArray = gradientColors.mapIndexed { i, pair ->
                    gI("grad${i}Start", pair.first)
                }
                val gradEndArray = gradientColors.mapIndexed { i, pair ->
                    gI("grad${i}End", pair.second)
                }

                // Each time comes from the style-specific prayerF_*_raw key first, then the shared
                // *_raw key, then "--:--". The trailing elvis only covers a stored null under the
                // shared key.
                val fajrRaw  = sp.getString("prayerF_fajr_raw_$styleId",   null) ?: sp.getString("fajr_raw",    "--:--") ?: "--:--"
                val sunriseRaw = sp.getString("prayerF_sunrise_raw_$styleId", null) ?: sp.getString("sunrise_raw", "--:--") ?: "--:--"
                val dhuhrRaw = sp.getString("prayerF_dhuhr_raw_$styleId",  null) ?: sp.getString("dhuhr_raw",  "--:--") ?: "--:--"
                val asrRaw   = sp.getString("prayerF_asr_raw_$styleId",    null) ?: sp.getString("asr_raw",    "--:--") ?: "--:--"
                val maghribRaw = sp.getString("prayerF_maghrib_raw_$styleId", null) ?: sp.getString("maghrib_raw", "--:--") ?: "--:--"
                val ishaRaw  = sp.getString("prayerF_isha_raw_$styleId",   null) ?: sp.getString("isha_raw",   "--:--") ?: "--:--"

                // List order is fixed as fajr, sunrise, dhuhr, asr, maghrib, isha, the same order
                // as prayerKeys, and the resulting state is passed straight to drawSalahCard.
                val state = WidgetBitmaps.findNextTimeIndex(listOf(fajrRaw, sunriseRaw, dhuhrRaw, asrRaw, maghribRaw, ishaRaw))
                val typeface = FontRegistry.getTypeface(context, fontName)
                val density = context.resources.displayMetrics.density

                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
                val maxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
                val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
                val maxH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)

                // The larger of the reported min and max dp is used. Values of 50 or less,
                // including the 0 default when the host reports nothing, fall back to 320x100 dp.
                // For example, no options at density 2.75 gives 880x275 px, while a 500 dp height
                // at density 3 gives 1500 px, clamped to 1200.
                val targetWdp = if (maxOf(minW, maxW) > 50) maxOf(minW, maxW) else 320
                val targetHdp = if (maxOf(minH, maxH) > 50) maxOf(minH, maxH) else 100
                val widthPx = (targetWdp * density).toInt().coerceIn(200, 1200)
                val heightPx = (targetHdp * density).toInt().coerceIn(80, 1200)

                val bitmap = WidgetBitmaps.drawSalahCard(
                    context = context, widthPx = widthPx, heightPx = heightPx,
                    state = state, typeface = typeface, use12h = use12h,
                    numberFormat = numberFormat, cornerRadius = cornerRadius,
                    gap = gap, padding = padding, nameSize = nameSize,
                    timeSize = timeSize, prevNameSize = prevNameSize,
                    prevTimeSize = prevTimeSize, gradAngle = gradAngle,
                    watermarkAlpha = watermarkAlpha, nameColor = nameColor,
                    timeColor = timeColor, showPrev = showPrev,
                    gradStartArray = gradStartArray, gradEndArray = gradEndArray,
                    prevDimAlpha = prevDimAlpha
                )

                val views = RemoteViews(context.packageName, R.layout.widget_salah_card)
                views.setImageViewBitmap(R.id.salah_card_image, bitmap)
                WidgetStyler.applyStyle(context, views)
                // The click action is bound to the image view and keyed by the current styleId.
                WidgetRenderer.setClickAction(context, views, R.id.salah_card_image, styleId)
                
                appWidgetManager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                 WidgetHelpers.logError("Error: ", e.message, "SalahCard")
            }
        }
    }

    /**
     * Writes type_<id> into widget_types before drawing. apply() queues the write asynchronously,
     * so it does not block the broadcast. A drawing failure for one id is caught inside
     * updateWidget and does not stop later ids.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Record the provider type for each widget id
        for (id in appWidgetIds) {
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$id", "SalahCardWidgetProvider").apply()
        }
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, appWidgetManager, context)
        }
    }

    /**
     * Runs when the first card of this provider is placed. Updates are scheduled through
     * WidgetHelper.scheduleAllUpdates whichever way isBackgroundServiceEnabled answers.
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

    /**
     * Resizing changes the reported min and max dp, so the card is redrawn at the new size
     * immediately.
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
     * super.onReceive dispatches the standard widget actions, including routing
     * ACTION_APPWIDGET_UPDATE to onUpdate. The listed actions then also redraw every placed card
     * via WidgetBitmaps.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_DATE_CHANGED
        ) {
            WidgetBitmaps.updateSalahCardWidgets(context)
        }
    }
}
