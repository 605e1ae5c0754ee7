package utils

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import app.widget.render.WidgetRenderer
import com.bravovel.widget.R
import com.bravovel.widget.WeekDayImageWidgetProvider
import java.util.Calendar

/** Draws the weekday picture widgets: today's picture out of seven, Sunday first. */
object MathUtils {
    /**
     * Shows today's picture from [images] (seven drawables, index 0 for Sunday) on widget
     * [appWidgetId]; a tap opens that widget's settings.
     */
    @JvmStatic
    fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context,
                     images: IntArray = WeekDayImageWidgetProvider.weekDayImageIds) {
        val dayIndex = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        val views = RemoteViews(context.packageName, R.layout.widget_image)
        views.setImageViewResource(R.id.widget_image, images[dayIndex])
        WidgetRenderer.setClickAction(context, views, R.id.widget_image, "weekDayImage_$appWidgetId")
        manager.updateAppWidget(appWidgetId, views)
    }

    /** Redraws every placed WeekDayImageWidgetProvider. */
    @JvmStatic
    fun updateAllWidgets(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        for (id in manager.getAppWidgetIds(ComponentName(context, WeekDayImageWidgetProvider::class.java))) updateWidget(id, manager, context)
    }
}
