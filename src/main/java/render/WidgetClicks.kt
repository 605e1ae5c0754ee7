package render

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.bravovel.widget.MainActivity

/** Click actions for widgets whose tap opens the app on their settings. */
object WidgetClicks {
    /**
     * A tap on [viewId] opens MainActivity with [widgetType] as its "widgetType" extra, which
     * MainActivity forwards to the Flutter settings screen. The request code is taken from
     * [widgetType], so each type keeps its own PendingIntent.
     */
    @JvmStatic
    fun setClickAction(context: Context, views: RemoteViews, viewId: Int, widgetType: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("widgetType", widgetType)
        }
        views.setOnClickPendingIntent(viewId, PendingIntent.getActivity(context, widgetType.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }
}
