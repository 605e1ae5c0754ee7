/*
 * Draws a second Gregorian widget: a tinted per-month background image plus a single formatted
 * date line rendered as a bitmap. updateWidget reads the colour, font, separator, digit style,
 * month-name set, date-line style and day offset from "HomeWidgetPreferences". It computes the
 * offset date with Calendar, formats and localizes it, then pushes the RemoteViews for one id.
 * onUpdate calls it per id, while the date and update broadcasts go through the shared
 * updateAllWidgets helper.
 */
package com.bravovel.widget

import style.WidgetStyler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper
import app.widget.render.DateLineStyle
import app.widget.render.WidgetRenderer
import app.widget.render.createFontMetricsTextBitmap
import app.widget.render.formatByStyle
import app.widget.render.localizeDigits
import app.widget.render.updateAllWidgets
import java.util.Calendar

class GregorianMonthWidgetProviderr : AppWidgetProvider() {
    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateAllWidgets(context: Context) = app.widget.render.updateAllWidgets(context)

        /**
         * Both name arrays have 12 entries indexed by Calendar.MONTH (0..11).
         */
        @JvmField
        val standardMonthNames = arrayOf("يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو", "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر")
        @JvmField
        val levantMonthNames = arrayOf("كانون الثاني", "شباط", "آذار", "نيسان", "أيار", "حزيران", "تموز", "آب", "أيلول", "تشرين الأول", "تشرين الثاني", "كانون الأول")

        @JvmStatic
        fun updateWidget(widgetId: Int, manager: AppWidgetManager, ctx: Context) {
            try {
                val subDataset = ctx.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val views = RemoteViews(ctx.packageName, R.layout.greg_month_widget)

                // دمج الستايل الديناميكي كلياً
                WidgetStyler.applyStyle(ctx, views)

                // جلب الألوان والخطوط والخيارات المخصصة
                val textColorHex = subDataset.getString("gregWidget_textColor", null)
                // The colour is parsed as base-16 into a Long because an 8-digit ARGB value with
                // high alpha, such as "FF112233", exceeds Int range. toInt() then keeps the 32
                // ARGB bits. Any text that does not parse, for example one with a leading "#",
                // falls back to white.
                val textColor = if (textColorHex != null) {
                    try { textColorHex.toLong(16).toInt() } catch (e: Exception) { android.graphics.Color.WHITE }
                } else android.graphics.Color.WHITE

                val textSize = WidgetUtils.readFloat(subDataset.all["gregWidget_dateTextSize"], 16f)
                val fontFamily = subDataset.getString("gregWidget_fontFamily", "ayman3") ?: "ayman3"
                val customTypeface = app.widget.render.FontRegistry.getTypeface(ctx, fontFamily)

                val separator = subDataset.getString("gregWidget_separator", "/") ?: "/"
                val numberFormat = subDataset.getString("gregWidget_numberFormat", "western") ?: "western"
                val useLevantNames = subDataset.getBoolean("gregWidget_useLevantNames", true)

                val dateStyleStr = subDataset.getString("gregWidget_dateLineStyle", "short_numeric")
                val style = DateLineStyle.parseDateStyle(dateStyleStr)
                subDataset.getString("gregWidget_monthNameStyle", "default")
                val dayOffset = subDataset.getInt("gregWidget_dayOffset", 0)
                // جلب التاريخ الميلادي (مع مراعاة الإزاحة)
                val cal = Calendar.getInstance()
                // add() rolls over month and year boundaries. For example, an offset of +1 on 31
                // December gives 1 January of the next year, so all fields below reflect the
                // shifted date.
                cal.add(Calendar.DAY_OF_YEAR, dayOffset)

                val year = cal.get(Calendar.YEAR)
                val monthIndex = cal.get(Calendar.MONTH) // 0-11
                val month = monthIndex + 1 // 1-12
                val day = cal.get(Calendar.DAY_OF_MONTH)

                // اسم مورد خلفية الشهر حسب رقم الشهر
                val resName = "styleproa$month"
                val resId = ctx.resources.getIdentifier(resName, "drawable", ctx.packageName)

                // تطبيق خلفية الشهر وصبغتها
                views.setImageViewResource(R.id.monthstyleImage, if (resId != 0) resId else android.R.color.transparent)
                views.setInt(R.id.monthstyleImage, "setColorFilter", textColor)
                val monthName = if (useLevantNames) levantMonthNames[monthIndex] else standardMonthNames[monthIndex]

                // تنسيق التاريخ حسب النمط ثم تحويل الأرقام
                val dateStr = formatByStyle(style, year, month, monthName, day, separator)
                // The date is fully formatted with plain digits first, and only then are the
                // digits converted to the chosen number format.
                val finalDateStr = localizeDigits(dateStr, numberFormat)

                views.setImageViewBitmap(R.id.imageViewDate, createFontMetricsTextBitmap(textSize, textColor, ctx, customTypeface, finalDateStr))

                // The click key includes the widget id, so each instance gets its own action.
                WidgetRenderer.setClickAction(ctx, views, android.R.id.background, "gregMonth_$widgetId")
                manager.updateAppWidget(widgetId, views)
            } catch (e: Exception) {
                app.log.WidgetHelpers.logError("❌ Error: ", e.message, "GregMonthWidget")
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) updateWidget(id, appWidgetManager, context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Unlike the first provider, a time-zone change does not trigger a redraw here.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE || intent.action == Intent.ACTION_DATE_CHANGED) {
            updateAllWidgets(context)
        }
    }

    /**
     * Runs when the first instance of this provider is placed, and calls
     * WidgetHelper.scheduleAllUpdates.
     */
    override fun onEnabled(ctx: Context) { super.onEnabled(ctx); if (WidgetUtils.isBackgroundServiceEnabled(ctx)) WidgetHelper.scheduleAllUpdates(ctx) else WidgetHelper.scheduleAllUpdates(ctx) }
    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }
}
