package I4

import android.content.Context
import android.widget.RemoteViews

/** Gives [views] the look every widget shares (see styling.WidgetStyler). */
object WidgetStyler {
    @JvmStatic
    fun applyStyle(context: Context, views: RemoteViews) = styling.WidgetStyler.applyStyle(context, views)
}
