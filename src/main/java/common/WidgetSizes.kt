package common

import android.appwidget.AppWidgetManager
import android.content.Context
import app.calendar.WidgetPx
import app.calendar.WidgetUpsellHelper

/** Widget size in pixels from the host's size options (see WidgetUpsellHelper.computeWidgetSize). */
object WidgetSizes {
    /** [defaultDp] and [defaultDpMax] are the width and height in dp used when the host reports none. */
    @JvmStatic
    fun computeWidgetSize(context: Context, manager: AppWidgetManager, appWidgetId: Int, defaultDp: Int, defaultDpMax: Int): WidgetPx =
        WidgetUpsellHelper.computeWidgetSize(context, manager, appWidgetId, defaultDp, defaultDpMax)
}
