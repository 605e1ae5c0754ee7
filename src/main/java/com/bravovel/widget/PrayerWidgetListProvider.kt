/*
 * Draws a home-screen widget of prayer times as one list bitmap, with a header for the next prayer
 * and an optional countdown. updateWidget reads the style key, then style-suffixed sizes, flags,
 * colors and times from SharedPreferences. It asks findNextPrayerSimple for the next prayer and
 * its remaining minutes, and builds the ordered row entries. Everything is drawn by
 * WidgetBitmaps.drawPrayerList into a single ImageView. onUpdate and onAppWidgetOptionsChanged
 * call updateWidget per widget id. Date, time and update broadcasts are forwarded to
 * WidgetBitmaps.updateListWidgets.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.RemoteViews
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.calendar.WidgetUtils
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import app.widget.render.WidgetRenderer

class PrayerWidgetListProvider : AppWidgetProvider() {
        companion object {
            const val DEFAULT_CODE = 0

            /**
             * Any exception is caught and logged under "PrayerWidgetList", and updateAppWidget is
             * then skipped, so the host keeps the previous views.
             */
            fun updateWidget(i: Int, manager: AppWidgetManager, context: Context) {
                try {
                    val p = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                    // The style key is the suffix for every key read below; for example, "list1"
                    // reads "prayerList_bgColor_list1".
                    val s = p.getString("prayerList_widgetStyle", "list1") ?: "list1"

                    val fontKey = p.getString("prayerList_font_$s", "ayman3") ?: "ayman3"
                    val nF = p.getString("prayerList_numberFormat_$s", "arabic") ?: "arabic"
                    val use12h = p.getBoolean("global_use12h", true)
                    // Reads float settings raw through p.all, so a value of any stored type is
                    // passed to coerceToFloat2 along with its default.
                    val cr = WidgetBitmaps.coerceToFloat2(p.all["prayerList_cornerRadius_$s"], 16f)
                    val np = WidgetBitmaps.coerceToFloat2(p.all["prayerList_nameSize_$s"], 13f)
                    val tp = WidgetBitmaps.coerceToFloat2(p.all["prayerList_timeSize_$s"], 16f)
                    val hp = WidgetBitmaps.coerceToFloat2(p.all["prayerList_headerSize_$s"], 26f)
                    val showSunrise = p.getBoolean("prayerList_showSunrise_$s", true)
                    val showCount = p.getBoolean("prayerList_showCountdown_$s", true)
                    val showIcons = p.getBoolean("prayerList_showIcons_$s", true)
                    val bgColor = WidgetBitmaps.parseHexNumber(0xFF1C1C1E.toInt(), p.getString("prayerList_bgColor_$s", null))
                    // The row background default 0x00000000 is a fully transparent ARGB value; the
                    // other colors default to opaque ints.
                    val clFN = WidgetBitmaps.parseHexNumber(0x00000000, p.getString("prayerList_rowBg_$s", null))
                    val cNC = WidgetBitmaps.parseHexNumber(0xFF3A3A3C.toInt(), p.getString("prayerList_rowNextBg_$s", null))
                    val txC = WidgetBitmaps.parseHexNumber(Color.WHITE, p.getString("prayerList_textColor_$s", null))
                    val cNC2 = WidgetBitmaps.parseHexNumber(Color.WHITE, p.getString("prayerList_nextTextColor_$s", null))
                    val htC = WidgetBitmaps.parseHexNumber(Color.WHITE, p.getString("prayerList_headerTextColor_$s", null))
                    // Each time uses the same three-step lookup: the style-specific key, then the
                    // shared "<name>_raw" key, then "--:--".
                    val sT = p.getString("prayerF_sunrise_raw_$s", null) ?: p.getString("sunrise_raw", "--:--") ?: "--:--"
                    val fR = p.getString("prayerF_fajr_raw_$s", null) ?: p.getString("fajr_raw", "--:--") ?: "--:--"
                    val dR = p.getString("prayerF_dhuhr_raw_$s", null) ?: p.getString("dhuhr_raw", "--:--") ?: "--:--"
                    val aR = p.getString("prayerF_asr_raw_$s", null) ?: p.getString("asr_raw", "--:--") ?: "--:--"
                    val mR = p.getString("prayerF_maghrib_raw_$s", null) ?: p.getString("maghrib_raw", "--:--") ?: "--:--"
                    val iR = p.getString("prayerF_isha_raw_$s", null) ?: p.getString("isha_raw", "--:--") ?: "--:--"

                    // Sunrise is not passed, so the next prayer, its name, time and remaining
                    // minutes come from the five prayers only.
                    val nextPrayer = WidgetBitmaps.findNextPrayerSimple(fR, dR, aR, mR, iR)

                    val remainingMin = nextPrayer.remainingMin
                    // A negative remainingMin gives the fixed "tomorrow" text. Otherwise, 135
                    // gives h=2 and m=15, so "بعد 2س 15د"; 45 gives h=0, so "بعد 45د" with no hour
                    // part.
                    val remainingTxt = if (remainingMin < 0) "غداً إن شاء الله"
                    else {
                        val h = remainingMin / 60
                        val m = remainingMin % 60
                        if (h > 0) "بعد ${h}س ${m}د" else "بعد ${m}د"
                    }

                    val typeface = FontRegistry.getTypeface(context, fontKey)
                    val entries = mutableListOf<Triple<String, String, String>>()
                    // Row order is sunrise first when it is shown, then the five prayers from fajr
                    // to isha.
                    if (showSunrise) entries.add(Triple("sunrise", "الشروق", sT))
                    entries.addAll(
                        listOf(
                            Triple("fajr", "الفجر", fR),
                            Triple("dhuhr", "الظهر", dR),
                            Triple("asr", "العصر", aR),
                            Triple("maghrib", "المغرب", mR),
                            Triple("isha", "العشاء", iR)
                        ))

                    val density = context.resources.displayMetrics.density
                    val options = manager.getAppWidgetOptions(i)
                    // Takes the larger of min and max dp; 50 or less falls back to 320×100 dp. The
                    // pixel sizes are then clamped to 200–1200 wide and 80–1200 high; for example,
                    // 100 dp at density 3 gives 300 px.
                    val wDp = Math.max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)).takeIf { it > 50 } ?: 320
                    val hDp = Math.max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0), options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)).takeIf { it > 50 } ?: 100
                    val finalWidthPx = (wDp * density).toInt().coerceIn(200, 1200)
                    val finalHeightPx = (hDp * density).toInt().coerceIn(80, 1200)

                    // The next prayer's key, name and raw time, the countdown text and the
                    // showCount and showIcons flags are passed with sizes hp, np, tp, radius cr
                    // and the colors. The whole widget is drawn as one bitmap.
                    val finalBitmap = WidgetBitmaps.drawPrayerList(
                        context, finalWidthPx, finalHeightPx, entries,
                        nextPrayer.key, nextPrayer.name, nextPrayer.rawTime,
                        remainingTxt, showCount, showIcons, typeface, use12h, nF, hp, np, tp, cr, bgColor, clFN, cNC, txC, cNC2, htC
                    )

                    val views = RemoteViews(context.packageName, R.layout.widget_prayer)
                    // The single canvas view holds the whole drawn list.
                    views.setImageViewBitmap(R.id.widget_main_canvas, finalBitmap)
                    WidgetStyler.applyStyle(context, views)
                    // The click target is the same canvas, carrying the style key s.
                    WidgetRenderer.setClickAction(context, views, R.id.widget_main_canvas, s)
                    manager.updateAppWidget(i, views)
                } catch (e: Exception) {
                    WidgetHelpers.log("Error: ", e.message, "PrayerWidgetList")
                }
            }
        }
        /**
         * Each id is drawn separately from the same shared preferences.
         */
        override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            for (id in appWidgetIds) updateWidget(id, appWidgetManager, context)
        }

        override fun onAppWidgetOptionsChanged(
            context: Context,
            manager: AppWidgetManager,
            i: Int,
            newOptions: Bundle
        ) {
            // Redraws so the bitmap size follows the new options.
            updateWidget(i, manager, context)
        }

        /**
         * Calls WidgetHelper.scheduleAllUpdates when the first instance is added, whichever way
         * isBackgroundServiceEnabled answers.
         */
        override fun onEnabled(ctx: Context) {
            super.onEnabled(ctx)
            if (WidgetUtils.isBackgroundServiceEnabled(ctx)) WidgetHelper.scheduleAllUpdates(
                ctx
            )
            else
            WidgetHelper.scheduleAllUpdates(ctx)
        }

        override fun onDisabled(ctx: Context) {
            super.onDisabled(ctx)
        }

        override fun onReceive(ctx: Context, intent: Intent) {
            super.onReceive(ctx, intent)
            // super.onReceive already hands ACTION_APPWIDGET_UPDATE to onUpdate, so that action
            // reaches both onUpdate and updateListWidgets. Date and time changes reach only
            // updateListWidgets.
            if (intent.action == Intent.ACTION_DATE_CHANGED ||
                intent.action == Intent.ACTION_TIME_CHANGED ||
                intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            {
                app.widget.render.WidgetBitmaps.updateListWidgets(ctx)
            }
        }
    }
