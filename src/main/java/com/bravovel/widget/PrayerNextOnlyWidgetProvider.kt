/*
 * Shows only the upcoming prayer, as an icon plus its time drawn as a bitmap label. updateWidget
 * builds and styles the RemoteViews first. It then reads colour, font, clock and digit settings
 * and six shared raw times from HomeWidgetPreferences, asks WidgetBitmaps for the next entry,
 * formats its time and pushes the views. Unlike the grid provider, settings use fixed keys with no
 * style suffix, and times come only from the shared <name>_raw keys.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer

class PrayerNextOnlyWidgetProvider : AppWidgetProvider() {
    
    /** إعادة التحديث عند تغيّر حجم الودجت */
    override fun onAppWidgetOptionsChanged(
        ctx: Context,
        mgr: AppWidgetManager,
        appWidgetId: Int,
        opts: Bundle
    ) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        // A size change triggers a full redraw of this instance.
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, appWidgetManager, context)
        }
    }
    
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // super.onReceive already routes this action to onUpdate, so an update broadcast triggers
        // both per-id rendering and WidgetBitmaps.updateNextOnlyWidgets.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            // Update next-only widgets
            WidgetBitmaps.updateNextOnlyWidgets(context)
        }
    }
    
    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }
    
    companion object {
        const val NO_FLAGS = 0
        
        @JvmStatic
        fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
            try {
                val views = RemoteViews(context.packageName, R.layout.widget_image2)
                WidgetStyler.applyStyle(context, views)
                
                val widgetData = context.getSharedPreferences(
                    "HomeWidgetPreferences", Context.MODE_PRIVATE
                )
                
                // قراءة إعدادات الويدجت من SharedPreferences مباشرة
                val textColorHex = widgetData.getString("prayerNextOnly_textColor", null)
                // The string is parsed as plain hexadecimal into a Long and then truncated to Int,
                // so FFFFFFFF yields -1, which is opaque white. Null or unparsable text, including
                // text with a leading #, falls back to white.
                val textColor = textColorHex?.let {
                    try {
                        it.toLong(16).toInt()
                    } catch (e: Exception) {
                        android.graphics.Color.WHITE
                    }
                } ?: android.graphics.Color.WHITE
                
                val fontFamily = widgetData.getString("prayerNextOnly_fontFamily", "ayman19")
                val use12h = widgetData.getBoolean("global_use12h", true)
                val numFormat = widgetData.getString("prayerNextOnly_numberFormat", "western")
                
                // If loading the font fails, the default bold typeface is used instead.
                val typeface = try {
                    FontRegistry.getTypeface(context, fontFamily)
                } catch (e: Exception) {
                    Typeface.DEFAULT_BOLD
                }
                
                // A missing key yields the --:-- placeholder.
                val fajr = widgetData.getString("fajr_raw", "--:--") ?: "--:--"
                val sunrise = widgetData.getString("sunrise_raw", "--:--") ?: "--:--"
                val dhuhr = widgetData.getString("dhuhr_raw", "--:--") ?: "--:--"
                val asr = widgetData.getString("asr_raw", "--:--") ?: "--:--"
                val maghrib = widgetData.getString("maghrib_raw", "--:--") ?: "--:--"
                val isha = widgetData.getString("isha_raw", "--:--") ?: "--:--"
                
                // Only the index and the time of the returned triple are used; the middle element
                // is ignored.
                val (nextIndex, _, nextTime) = WidgetBitmaps.findNextPrayerEntry(fajr, sunrise, dhuhr, asr, maghrib, isha)
                
                // The 12-hour conversion runs on the raw time first. Arabic digit replacement then
                // runs on the formatted result.
                val formattedTime = if (use12h) {
                    WidgetBitmaps.toAmPmClock(nextTime)
                } else {
                    nextTime
                }
                
                val finalTime = if (numFormat == "arabic") {
                    WidgetBitmaps.toArabicDigits(formattedTime)
                } else {
                    formattedTime
                }
                
                // The icon is looked up by name from the index: index 3 gives salah3.
                // getIdentifier returns 0 when no such drawable exists, and that case selects
                // salah0.
                val iconResName = "salah$nextIndex"
                val res = context.resources
                val pkg = context.packageName
                val drawableId = res.getIdentifier(iconResName, "drawable", pkg)
                
                val id = if (drawableId != 0) drawableId else R.drawable.salah0
                views.setImageViewResource(R.id.next_prayer_icon, id)
                
                val bmp = WidgetBitmaps.createLabelBitmap(
                    context, finalTime, textColor, typeface
                )
                views.setImageViewBitmap(R.id.next_prayer_time, bmp)
                // The click action is bound to the platform background id with the fixed tag
                // prayer_next_only.
                WidgetRenderer.setClickAction(context, views, android.R.id.background, "prayer_next_only")
                appWidgetManager.updateAppWidget(appWidgetId, views)
                
            } catch (e: Exception) {
                // Any exception skips updateAppWidget, so the widget keeps its previous content.
                // The error is only logged.
                WidgetHelpers.logError("❌ Error: ", e.message, "PrayerNextOnly")
            }
        }

    }


}
