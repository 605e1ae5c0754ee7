package styler

import android.content.Context
import android.widget.RemoteViews

/** Gives [views] the look every widget shares (see styling.WidgetStyler). */
object WidgetStyler {
    @JvmStatic
    fun applyStyle(context: Context, views: RemoteViews) = styling.WidgetStyler.applyStyle(context, views)

    /** Shows today's picture of WeekDayImageWidgetProviderr on [appWidgetId] (see utils.MathUtils.updateWidget). */
    @JvmStatic
    fun updateWidget(appWidgetId: Int, manager: android.appwidget.AppWidgetManager, context: Context) =
        utils.MathUtils.updateWidget(appWidgetId, manager, context, com.bravovel.widget.WeekDayImageWidgetProviderr.weekDayImageAltIds)

    /** Redraws every placed WeekDayImageWidgetProviderr. */
    @JvmStatic
    fun updateAllWidgets(context: Context) {
        val manager = android.appwidget.AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(android.content.ComponentName(context, com.bravovel.widget.WeekDayImageWidgetProviderr::class.java))
        for (id in ids) updateWidget(id, manager, context)
    }
}
