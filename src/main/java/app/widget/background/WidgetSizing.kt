package app.widget.background

import android.appwidget.AppWidgetManager
import android.content.Context
import app.calendar.WidgetPx
import app.calendar.WidgetUpsellHelper

/** A placed widget's size in pixels (see WidgetUpsellHelper.computeWidgetSize); null ranges use its default clamps. */
object WidgetSizing {
    @JvmStatic
    fun computeWidgetSize(
        context: Context, manager: AppWidgetManager, appWidgetId: Int,
        defaultWidthDp: Int, defaultHeightDp: Int, clampW: IntRange?, clampH: IntRange?
    ): WidgetPx = WidgetUpsellHelper.computeWidgetSize(
        context, manager, appWidgetId, defaultWidthDp, defaultHeightDp, clampW ?: 200..1200, clampH ?: 80..1200
    )
}
