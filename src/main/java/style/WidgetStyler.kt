package style

import android.content.Context
import android.widget.RemoteViews

/** Gives [views] the look every widget shares (see styling.WidgetStyler). */
object WidgetStyler {
    @JvmStatic
    fun applyStyle(context: Context, views: RemoteViews) = styling.WidgetStyler.applyStyle(context, views)

    /** The match widget's name for [applyStyle]. */
    @JvmStatic
    fun applyBaseStyle(context: Context, views: RemoteViews) = applyStyle(context, views)

    /** Same as [applyStyle]. */
    @JvmStatic
    fun styleWidget(context: Context, views: RemoteViews) = applyStyle(context, views)
}
