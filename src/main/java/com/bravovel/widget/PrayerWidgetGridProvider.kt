/*
 * Draws a home-screen widget of prayer times as a grid of image tiles. Each tile is a bitmap drawn
 * in memory and placed into a RemoteViews layout. updateWidget first reads the selected style key,
 * then every style-suffixed setting, color and time from one SharedPreferences file. It sizes the
 * tiles from the host's reported widget size, draws each tile and pushes the views to
 * AppWidgetManager. onUpdate and onAppWidgetOptionsChanged call it per widget id. onReceive
 * forwards date, time and update broadcasts to WidgetBitmaps.updateGridWidgets. No state is kept
 * between calls, so every call rebuilds the whole widget from preferences.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.calendar.WidgetUtils
import app.widget.render.FontRegistry
import app.widget.render.PrayerItem
import app.widget.render.WidgetBitmaps
import app.widget.render.WidgetRenderer

class PrayerWidgetGridProvider : AppWidgetProvider() {

        companion object {
            /**
             * Maps each prayer key to the drawable name looked up for the tile's second symbol; a
             * key not found here gives symbol id 0.
             */
            val prayerNames = mapOf(
                "fajr" to "salah1", "sunrise" to "salah2", "dhuhr" to "salah3",
                "asr" to "salah4", "maghrib" to "salah5", "isha" to "salah6"
            )

            /**
             * Any exception in the steps below is caught and logged, and updateAppWidget is then
             * never reached, so the host keeps the previous views for this pass.
             */
            fun updateWidget(i: Int, manager: AppWidgetManager, context: Context) {
                try {
                    val p = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                    // The style key is the suffix of every style-dependent key read below; for
                    // example, style "grid1" reads "prayerGrid_font_grid1". The trailing ?: only
                    // satisfies the nullable return type of getString.
                    val s = p.getString("prayerGrid_widgetStyle", "grid1") ?: "grid1"

                    val fontKey = p.getString("prayerGrid_font_$s", "ayman3") ?: "ayman3"
                    val nF = p.getString("prayerGrid_numberFormat_$s", "arabic") ?: "arabic"
                    val use12h = p.getBoolean("global_use12h", true)
                    // Reads the raw stored value through p.all rather than a typed getter, so the
                    // value reaches parseFloatValue whatever type it was stored as, together with
                    // the default.
                    val radius = WidgetBitmaps.parseFloatValue(p.all["prayerGrid_cornerRadius_$s"], 16f)
                    val nPx = WidgetBitmaps.parseFloatValue(p.all["prayerGrid_nameSize_$s"], 13f)
                    val tPx = WidgetBitmaps.parseFloatValue(p.all["prayerGrid_timeSize_$s"], 18f)
                    val showSunrise = p.getBoolean("prayerGrid_showSunrise_$s", true)

                    // Colors are stored as strings and passed to parseHexValue with a default ARGB
                    // int. The literal needs toInt() because 0xFF2C2C2E is a Long in Kotlin, being
                    // above Int's positive range.
                    val cardBg = WidgetBitmaps.parseHexValue(0xFF2C2C2E.toInt(), p.getString("prayerGrid_cardBg_$s", null))
                    val cardNextBg = WidgetBitmaps.parseHexValue(0xFF48484A.toInt(), p.getString("prayerGrid_cardNextBg_$s", null))
                    val txC = WidgetBitmaps.parseHexValue(Color.WHITE, p.getString("prayerGrid_textColor_$s", null))
                    val cNC = WidgetBitmaps.parseHexValue(Color.WHITE, p.getString("prayerGrid_nextTextColor_$s", null))

                    // Each time first tries the style-specific key, then the shared "<name>_raw"
                    // key, and finally "--:--".
                    val fT = p.getString("prayerF_fajr_raw_$s", null) ?: p.getString("fajr_raw", "--:--") ?: "--:--"
                    val sT = p.getString("prayerF_sunrise_raw_$s", null) ?: p.getString("sunrise_raw", "--:--") ?: "--:--"
                    val dT = p.getString("prayerF_dhuhr_raw_$s", null) ?: p.getString("dhuhr_raw", "--:--") ?: "--:--"
                    val aT = p.getString("prayerF_asr_raw_$s", null) ?: p.getString("asr_raw", "--:--") ?: "--:--"
                    val mT = p.getString("prayerF_maghrib_raw_$s", null) ?: p.getString("maghrib_raw", "--:--") ?: "--:--"
                    val iT = p.getString("prayerF_isha_raw_$s", null) ?: p.getString("isha_raw", "--:--") ?: "--:--"

                    // Sunrise is not passed here, so the next key is computed from the five
                    // prayers only.
                    val nextKey = WidgetBitmaps.findNextPrayerKey(fT, dT, aT, mT, iT)
                    val typeface = FontRegistry.getTypeface(context, fontKey)
                    val density = context.resources.displayMetrics.density

                    val options = manager.getAppWidgetOptions(i)
                    // Takes the larger of the host's min and max width in dp. Values of 50 or
                    // less, including 0 when the host sent no sizes, fall back to 300 dp; height
                    // falls back to 200 dp the same way.
                    val wDp = Math.max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)).takeIf { it > 50 } ?: 300
                    val hDp = Math.max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)).takeIf { it > 50 } ?: 200

                    // For example, 300 dp at density 2.75 gives 825 px, inside the 300–1200 clamp.
                    // Height 200 dp gives 550 px, inside 200–1200.
                    val widthPx = (wDp * density).toInt().coerceIn(300, 1200)
                    val heightPx = (hDp * density).toInt().coerceIn(200, 1200)

                    val spacing = (4 * density).toInt()
                    // Two columns with three gaps and three rows with four gaps. With 825×550 px
                    // and spacing 11 px, cellW = (825−33)/2 = 396 and cellH = (550−44)/3 = 168.
                    val cellW = (widthPx - (spacing * 3)) / 2
                    val cellH = (heightPx - (spacing * 4)) / 3

                    // Each item carries the tile view id, the key, the displayed name, the raw
                    // time and the drawable name for the main icon.
                    val listItems = listOf(
                        PrayerItem(R.id.tile_fajr, "fajr", "الفجر", fT, "fajr"),
                        PrayerItem(R.id.tile_sunrise, "sunrise", "الشروق", sT, "sunrise"),
                        PrayerItem(R.id.tile_dhuhr, "dhuhr", "الظهر", dT, "dhuhr"),
                        PrayerItem(R.id.tile_asr, "asr", "العصر", aT, "asr"),
                        PrayerItem(R.id.tile_maghrib, "maghrib", "المغرب", mT, "maghrib"),
                        PrayerItem(R.id.tile_isha, "isha", "العشاء", iT, "isha")
                    )

                    val views = RemoteViews(context.packageName, R.layout.widget_prayer_grid)
                    WidgetStyler.applyStyle(context, views)
                    // A hidden sunrise tile is set INVISIBLE, not GONE, so it still holds its grid
                    // cell and the other tiles keep their positions.
                    views.setViewVisibility(R.id.tile_sunrise, if (showSunrise) View.VISIBLE else View.INVISIBLE)

                    listItems.forEach { item ->
                        val k = item.key
                        // return@forEach skips only this item, so no new bitmap is drawn for the
                        // hidden sunrise tile.
                        if (k == "sunrise" && !showSunrise) return@forEach
                        // الشروق لا يُعتبر قادمة
                        val isNext = (k == nextKey) && k != "sunrise"

                        val timeTxt = WidgetBitmaps.formatClockTime(item.rawTime, nF, use12h)
                        // getIdentifier returns 0 when no drawable has that name.
                        val resId = context.resources.getIdentifier(item.iconName, "drawable", context.packageName)

                        // --- تطبيق منطق الأيقونة الثانية (salah) ---
                        val symbolRes = prayerNames[k]?.let {
                            // Empty names never reach getIdentifier and give 0, the same as a
                            // missing key.
                            if (it.isNotEmpty()) context.resources.getIdentifier(it, "drawable", context.packageName) else 0
                        } ?: 0

                        val bmp = WidgetBitmaps.drawStatTile(
                            context, cellW, cellH, item.name, timeTxt, isNext,
                            cardBg, cardNextBg, txC, cNC, resId, symbolRes,
                            typeface, nPx, tPx, radius
                        )
                        // Each bitmap goes into its own tile id within the one shared RemoteViews.
                        views.setImageViewBitmap(item.id, bmp)
                    }

                    // The click action goes on the sunrise tile, or the whole widget while that tile
                    // is hidden, and carries the current style key.
                    WidgetRenderer.setClickAction(context, views, if (showSunrise) R.id.tile_sunrise else android.R.id.background, s)
                    // Nothing reaches the host until this call, so the tiles and the click action
                    // are applied together.
                    manager.updateAppWidget(i, views)
                } catch (e: Exception) {
                    WidgetHelpers.log("Error: ", e.message, "PrayerGrid")
                }
            }
        }
        /**
         * Each id is drawn separately, but all ids read the same preferences, so every instance
         * shows the same style.
         */
        override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            for (id in appWidgetIds) updateWidget(id, appWidgetManager, context)
        }

        override fun onAppWidgetOptionsChanged(
            context: Context, manager: AppWidgetManager,
            i: Int, newOptions: Bundle
        ) {
            // Redraws with the new options so tile sizes follow a resize.
            updateWidget(i, manager, context)
        }

        /**
         * Runs when the first instance is added and calls WidgetHelper.scheduleAllUpdates
         * whichever way isBackgroundServiceEnabled answers.
         */
        override fun onEnabled(ctx: Context) {
            super.onEnabled(ctx)
            if (WidgetUtils.isBackgroundServiceEnabled(ctx))
                WidgetHelper.scheduleAllUpdates(ctx) else
                WidgetHelper.scheduleAllUpdates(ctx)
        }

        override fun onDisabled(ctx: Context) {
            super.onDisabled(ctx)
        }

        override fun onReceive(context: Context, intent: Intent) {
            super.onReceive(context, intent)
            // super.onReceive already hands ACTION_APPWIDGET_UPDATE to onUpdate, so that action
            // reaches both onUpdate and updateGridWidgets. Date and time changes reach only
            // updateGridWidgets.
            if (intent.action == Intent.ACTION_DATE_CHANGED ||
                intent.action == Intent.ACTION_TIME_CHANGED ||
                intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            {
                app.widget.render.WidgetBitmaps.updateGridWidgets(context)
            }
        }
    }
