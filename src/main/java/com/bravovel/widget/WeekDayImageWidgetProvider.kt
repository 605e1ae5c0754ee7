/*
 * Records each placed widget's type under a "widget_types" preference and passes all drawing to
 * MathUtils. onUpdate first writes a "type_<id>" entry for every id and then asks
 * MathUtils.updateWidget to redraw each one. A size or option change redraws that single id.
 * Update and date-change broadcasts redraw every widget through MathUtils.updateAllWidgets.
 * onEnabled asks WidgetHelper to schedule updates. The companion gives Java callers a static
 * redraw entry point and holds a seven-entry array of weekday drawables.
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
import utils.MathUtils

class WeekDayImageWidgetProvider : AppWidgetProvider() {

    /**
     * The type tag for an id is written before any redraw starts, so the entry already exists when
     * MathUtils.updateWidget runs for that id. Each id gets its own preference edit.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, appWidgetIds: IntArray) {
        // ميكانيكية التأمين لكل ويدجت يتم وضعها على الشاشة بأنها image
        appWidgetIds.forEach { id ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit { putString("type_$id", "WeekDayImageWidgetProvider") }
        }

        // تحديث جميع الويدجات المتعلقة بهذا النوع
        appWidgetIds.forEach { appWidgetId ->
            MathUtils.updateWidget(appWidgetId, mgr, ctx)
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
        MathUtils.updateWidget(appWidgetId, mgr, ctx)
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

        // When an ACTION_APPWIDGET_UPDATE intent carries widget ids, super.onReceive has already
        // sent those ids to onUpdate, and this branch then redraws every widget as well.
        // ACTION_DATE_CHANGED reaches drawing only through this branch.
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_DATE_CHANGED -> {
                MathUtils.updateAllWidgets(ctx)
            }
        }
    }
    companion object {
        /** Redraws every placed widget of this provider. */
        @JvmStatic
        fun updateWeekDayImageWidgets(context: Context) = utils.MathUtils.updateAllWidgets(context)

        /**
         * Entry i holds the drawable for weekDay i, so valid indexes run from 0 to 6 and any other
         * index throws ArrayIndexOutOfBoundsException.
         */
        val weekDayImageIds = intArrayOf(
            R.drawable.weekDay0_widget_images,
            R.drawable.weekDay1_widget_images,
            R.drawable.weekDay2_widget_images,
            R.drawable.weekDay3_widget_images,
            R.drawable.weekDay4_widget_images,
            R.drawable.weekDay5_widget_images,
            R.drawable.weekDay6_widget_images
        )
    }
}
