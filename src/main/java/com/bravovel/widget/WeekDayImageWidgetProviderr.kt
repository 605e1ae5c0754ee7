/*
 * Does the same job as WeekDayImageWidgetProvider but tags ids as "WeekDayImageWidgetProviderr"
 * and draws through WidgetStyler. Every id passed to onUpdate is stored as "type_<id>" in the
 * "widget_types" preferences and then redrawn with WidgetStyler.updateWidget. An option change
 * redraws only the affected id. Update and date-change broadcasts redraw all widgets through
 * WidgetStyler.updateAllWidgets. onEnabled hands scheduling to WidgetHelper. The companion keeps a
 * second set of seven weekday drawables, the "_alt" variants.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.edit
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper
import styler.WidgetStyler

class WeekDayImageWidgetProviderr : AppWidgetProvider() {

    /**
     * Tagging happens in a separate loop before drawing, so every id in this batch is recorded
     * even when a later redraw fails partway.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, appWidgetIds: IntArray) {
        // ميكانيكية التأمين لكل ويدجت يتم وضعها على الشاشة بأنها image
        appWidgetIds.forEach { id ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit { putString("type_$id", "WeekDayImageWidgetProviderr") }
        }

        // تحديث جميع الويدجات المتعلقة بهذا النوع
        appWidgetIds.forEach { appWidgetId ->
            WidgetStyler.updateWidget(appWidgetId, mgr, ctx)
        }
    }

    override fun onAppWidgetOptionsChanged(
        ctx: Context,
        mgr: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, newOptions)
        // تحديث الويدجت عند تغيير الأبعاد
        WidgetStyler.updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        val useForegroundService = WidgetUtils.isBackgroundServiceEnabled(ctx)
        if (useForegroundService) {
            WidgetHelper. scheduleAllUpdates(ctx)
        }
        else
        {
            WidgetHelper. scheduleAllUpdates(ctx)
        }
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
        // يمكن إيقاف المهام المجدولة عند عدم الحاجة إليها
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)

        // If the update intent carries ids, super.onReceive also calls onUpdate for them, so those
        // widgets are drawn per id and then again through updateAllWidgets. A date change triggers
        // only the full redraw.
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_DATE_CHANGED -> {
                WidgetStyler.updateAllWidgets(ctx)
            }
        }
    }

    /**
     * updateWeekDayImageWidgets lets Java callers trigger the full redraw without an instance.
     * weekDayImageAltIds is indexed 0 to 6 in the same order as the other provider's array.
     */
    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateWeekDayImageWidgets(context: Context) = WidgetStyler.updateAllWidgets(context)

        // صور أيام الأسبوع السبعة
        val weekDayImageAltIds = intArrayOf(
            R.drawable.weekDay0_widget_images_alt,
            R.drawable.weekDay1_widget_images_alt,
            R.drawable.weekDay2_widget_images_alt,
            R.drawable.weekDay3_widget_images_alt,
            R.drawable.weekDay4_widget_images_alt,
            R.drawable.weekDay5_widget_images_alt,
            R.drawable.weekDay6_widget_images_alt)
    }


}
