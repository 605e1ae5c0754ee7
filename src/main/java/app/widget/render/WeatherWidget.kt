/*
 * App widget provider that draws its whole face as one bitmap and pushes it through RemoteViews.
 * renderWidget reads style, city, temperature and five forecast slots from HomeWidgetPreferences,
 * sizes the bitmap from the widget's reported dp bounds, has WidgetRenderer.drawWeatherWidget
 * paint it, and attaches a tap that broadcasts WEATHER_WIDGET_UPDATE back to this provider.
 * onReceive turns that broadcast, standard updates and time or date changes into a call to
 * WidgetRenderer.updateAppWidgets. onUpdate and resizing redraw individual ids.
 */
package app.widget.render

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import com.bravovel.widget.R
import style.WidgetStyler

class WeatherWidget : AppWidgetProvider() {
    companion object {
        /** Redraws every placed WeatherWidget. */
        fun updateAppWidgets(context: Context) = WidgetRenderer.updateAppWidgets(context)

        /**
         * Any exception is logged and updateAppWidget is skipped, so the host keeps showing that
         * widget's previous views.
         */
        @JvmStatic fun renderWidget(i: Int, manager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                
                val fontName = prefs.getString("weather_font", "classic3") ?: "classic3"
                val bgColorStr = prefs.getString("weather_bgColor", null)
                val bgColor = WidgetRenderer.parseHexValue(Color.BLACK, bgColorStr)
                // Values come from prefs.all as Any? and go to readFloat with a fallback. getFloat
                // would throw ClassCastException if the stored value were not a Float. bgAlpha
                // defaults to 0 and cornerRadius to 24.
                val bgAlpha = WidgetRenderer.readFloat(prefs.all["weather_bgAlpha"], 0f)
                val cornerRadius = WidgetRenderer.readFloat(prefs.all["weather_cornerRadius"], 24f)
                val unit = prefs.getBoolean("weather_celsius", true)
                
                val textColorStr = prefs.getString("weather_textColor", null)
                val textColor = WidgetRenderer.parseHexValue(Color.WHITE, textColorStr)
                
                val subTextColorStr = prefs.getString("weather_subTextColor", null)
                // Color.WHITE (0xFFFFFFFF) AND 0xAAFFFFFF gives 0xAAFFFFFF, which is white at
                // alpha 170 of 255.
                val subTextColor = WidgetRenderer.parseHexValue(Color.WHITE and 0xAAFFFFFF.toInt(), subTextColorStr)
                
                val accentColorStr = prefs.getString("weather_accentColor", null)
                val accentColor = WidgetRenderer.parseHexValue(0xFF64B5F6.toInt(), accentColorStr)

                val city = prefs.getString("weather_city", "الكويت") ?: "الكويت"
                val temp = WidgetRenderer.readFloat(prefs.all["weather_temp"], 28f)
                val code = prefs.getInt("weather_code", 0)
                
                // Each of the five slots falls back to the current code and to a temperature 1.5
                // lower per slot. With temp 28, slot 3 defaults to 28 − 4.5 = 23.5.
                val forecast = (0..4).map { idx ->
                    val fCode = prefs.getInt("weather_forecast_${idx}_code", code)
                    val fTemp = WidgetRenderer.readFloat(prefs.all["weather_forecast_${idx}_temp"], temp - idx * 1.5f)
                    fCode to fTemp
                }

                val tf = FontRegistry.getTypeface(context, fontName)
                val density = context.resources.displayMetrics.density

                val opts = manager.getAppWidgetOptions(i)
                // Use the larger of the reported sizes; fall back to defaults when too small
                val dpW = maxOf(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                    opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)).takeIf { it > 50 }
                    ?: 320
                // Height follows the same rule: a min of 0 and a max of 40 give 40, which is not
                // above 50, so 150 is used.
                val dpH = maxOf(opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
                    opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)).takeIf { it > 50 }
                    ?: 150
                
                // With dpW 320 at density 2.75 this gives 880 px. The clamps keep the bitmap
                // between 200×80 and 1200×600 px whatever the host reports.
                val pxW = (dpW * density).toInt().coerceIn(200, 1200)
                val pxH = (dpH * density).toInt().coerceIn(80, 600)

                val bitmap = WidgetRenderer.drawWeatherWidget(
                    context, pxW, pxH, tf, city, temp, code, unit, forecast,
                    bgColor, bgAlpha, textColor, subTextColor, accentColor, cornerRadius
                )

                val views = RemoteViews(context.packageName, R.layout.widget_weather).apply {
                    setImageViewBitmap(R.id.bg_image, bitmap)
                    WidgetStyler.applyStyle(context, this)
                }

                // FLAG_IMMUTABLE is added from Android 12 (S) on, where a PendingIntent must
                // declare its mutability. FLAG_UPDATE_CURRENT replaces the extras of a matching
                // existing intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
                // Using the widget id as the request code gives each widget its own PendingIntent.
                // The explicit intent to this class delivers the tap to onReceive.
                views.setOnClickPendingIntent(R.id.bg_image, PendingIntent.getBroadcast(context, i, Intent(context, WeatherWidget::class.java).apply { action = "WEATHER_WIDGET_UPDATE" }, flags))

                manager.updateAppWidget(i, views)
            } catch (e: Exception) { WidgetHelpers.logError("renderWidget error: ", e.message, "AllWidget") }
        }
    }

    /**
     * A resize changes the reported dp bounds, so only this id is redrawn, at its new bitmap size.
     */
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, i: Int, opts: Bundle) {
        super.onAppWidgetOptionsChanged(ctx, mgr, i, opts)
        renderWidget(i, mgr, ctx)
    }
    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }
    override fun onEnabled(ctx: Context) { 
        super.onEnabled(ctx)
        // Both branches call scheduleAllUpdates, so the background-service setting does not change
        // what is scheduled here.
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) { WidgetHelper.scheduleAllUpdates(ctx) } else { WidgetHelper.scheduleAllUpdates(ctx) }
    }
    override fun onReceive(ctx: Context, intent: Intent) { 
        super.onReceive(ctx, intent)
        // Its own tap, time and date changes also redraw, through WidgetRenderer.updateAppWidgets.
        when (intent.action) {
            // super.onReceive already routes ACTION_APPWIDGET_UPDATE to onUpdate, so a standard
            // update renders each id there and then again through updateAppWidgets.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE, "WEATHER_WIDGET_UPDATE",
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED -> WidgetRenderer.updateAppWidgets(ctx)
        }
     }
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Before drawing, each id is recorded under type_<id> in widget_types with this provider's
        // simple class name.
        ids.forEach { ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit().putString("type_$it", WeatherWidget::class.java.simpleName).apply() }
        ids.forEach { renderWidget(it, mgr, ctx) } 
    }
}
