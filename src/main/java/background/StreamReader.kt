package background

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews

/** Puts a widget's rounded background on its root layout. */
object StreamReader {
    /**
     * Sets [backgroundRes] (the rounded shape chosen for [cornerRadius]) as the background of the
     * root view main_widget_layout, tinted with [color] at [alpha] (0..1) where the platform
     * allows tinting through RemoteViews (Android 12 and later).
     */
    @JvmStatic
    fun applyBackground(
        context: Context, manager: AppWidgetManager, appWidgetId: Int, views: RemoteViews, backgroundRes: Int,
        color: Int, alpha: Float, cornerRadius: Float, prefix: String, style: String, prefs: SharedPreferences
    ) {
        val root = com.bravovel.widget.R.id.main_widget_layout
        views.setInt(root, "setBackgroundResource", backgroundRes)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val tint = Color.argb((alpha.coerceIn(0f, 1f) * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))
            views.setColorStateList(root, "setBackgroundTintList", ColorStateList.valueOf(tint))
        }
    }
}
