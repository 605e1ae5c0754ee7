/*
 * Renders a glass clock as a single bitmap sized to the widget's reported bounds: the hours,
 * minutes, both date lines and all glass effects are drawn by renderClockBitmap and placed in the
 * clock_canvas image. Settings come from "HomeWidgetPreferences" through the same style-scoped
 * prefKey pattern as the full glass clock, except the 12-hour flag, which is the global
 * "global_use12h". Option changes redraw one id, while update, time and date broadcasts redraw
 * every placed id. onUpdate first records each id's provider name in "widget_types".
 */
package app.widget.render

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import com.bravovel.widget.R
import app.calendar.DateFormatType
import app.calendar.DateFormatter
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import app.log.WidgetHelpers
import java.util.Calendar

class GlassClockWidget : AppWidgetProvider() {

    override fun onAppWidgetOptionsChanged(
        ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, opts: Bundle
    ) {
        super.onAppWidgetOptionsChanged(ctx, mgr, appWidgetId, opts)
        // The options carry the new size, and updateWidget reads them to size the bitmap, so a
        // resize is redrawn at once at the new dimensions.
        updateWidget(appWidgetId, mgr, ctx)
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        // For update, time change and date change broadcasts, every placed instance of this
        // provider is looked up and redrawn; super.onReceive has already dispatched to onUpdate
        // for the update action.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
            intent.action == Intent.ACTION_TIME_CHANGED ||
            intent.action == Intent.ACTION_DATE_CHANGED) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = WidgetHelpers.getWidgetIds(ctx, GlassClockWidget::class.java, mgr)
            ids.forEach { updateWidget(it, mgr, ctx) }
        }
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Records "GlassClockWidget" as the provider type of each id before drawing.
        ids.forEach { id ->
            ctx.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
                .putString("type_$id", GlassClockWidget::class.java.simpleName).apply()
        }
        ids.forEach { updateWidget(it, mgr, ctx) }
    }

    companion object {
        fun prefKey(style: String, key: String) = "glassClock_${key}_${style}"

        fun updateWidget(appWidgetId: Int, manager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences(
                    "HomeWidgetPreferences", Context.MODE_PRIVATE
                )

                // The style name selects which per-style key set is read; the elvis fallback
                // covers the nullable result of getString.
                val style = prefs.getString("glassClock_widgetStyle", "gc1") ?: "gc1"

                // ── قراءة الإعدادات ──
                val selectedFont   = prefs.getString(prefKey(style,"font"),         "font3") ?: "font3"
                val numberFormat   = prefs.getString(prefKey(style,"numberFormat"), "arabic") ?: "arabic"
                // This flag is read without prefKey, so one setting applies to every style.
                val use12h         = prefs.getBoolean("global_use12h", true)

                // ── hijriOffset: يقبل long أو int أو double أو String ──
                val hijriOffset = when (val v = prefs.all["hijriOffset"]) {
                    is Long   -> v.toInt()
                    is Int    -> v
                    is Double -> v.toInt()
                    is String -> v.toIntOrNull() ?: 0
                    else      -> 0
                }

                val cornerRadius  = readFloatAlt(prefs.all[prefKey(style,"cornerRadius")],  20f)
                val bgColor       = parseHexIntOrDefaultA(0xFF2A2A2A.toInt(), prefs.getString(prefKey(style,"bgColor"),   null))
                val bgAlpha       = readFloatAlt(prefs.all[prefKey(style,"bgAlpha")],       0f)
                val showBgGradient= prefs.getBoolean(prefKey(style,"showBgGradient"),       true)
                val gradFactor    = readFloatAlt(prefs.all[prefKey(style,"gradFactor")],    0.55f)
                val glassColor    = parseHexIntOrDefaultA(0xFFFFFFFF.toInt(), prefs.getString(prefKey(style,"glassColor"),  null))
                // Alpha settings are stored as floats and truncated to Int before drawing, e.g.
                // 30.9 becomes 30.
                val fillAlpha     = readFloatAlt(prefs.all[prefKey(style,"fillAlpha")],     30f).toInt()
                val strokeAlpha   = readFloatAlt(prefs.all[prefKey(style,"strokeAlpha")],   200f).toInt()
                val hlAlpha       = readFloatAlt(prefs.all[prefKey(style,"hlAlpha")],       180f).toInt()
                val shadowAlpha   = readFloatAlt(prefs.all[prefKey(style,"shadowAlpha")],   80f).toInt()
                val lightAngle    = prefs.getString(prefKey(style,"lightAngle"),   "top-left") ?: "top-left"
                val colonStyle    = prefs.getString(prefKey(style,"colonStyle"),   "dots")     ?: "dots"
                val clockSize     = readFloatAlt(prefs.all[prefKey(style,"clockSize")],     58f)
                val colonSize     = readFloatAlt(prefs.all[prefKey(style,"colonSize")],     40f)
                val dateSize      = readFloatAlt(prefs.all[prefKey(style,"dateSize")],      13f)
                val showHijri     = prefs.getBoolean(prefKey(style,"showHijri"),   true)
                val showGreg      = prefs.getBoolean(prefKey(style,"showGreg"),    true)
                val hijriColor    = parseHexIntOrDefaultA(0xCCFFFFFF.toInt(), prefs.getString(prefKey(style,"hijriColor"), null))
                val gregColor     = parseHexIntOrDefaultA(0x99FFFFFF.toInt(), prefs.getString(prefKey(style,"gregColor"),  null))
                val showSeparator = prefs.getBoolean(prefKey(style,"showSeparator"), true)
                // This default fits in an Int literal, so unlike the 0xFF… defaults it needs no
                // .toInt().
                val separatorColor = parseHexIntOrDefaultA(0x33FFFFFF, prefs.getString(prefKey(style,"separatorColor"), null))

                // ── الوقت ──
                val cal = Calendar.getInstance()
                var hour   = cal.get(Calendar.HOUR_OF_DAY)
                val minute = cal.get(Calendar.MINUTE)
                // Converts to 12-hour form: 13 becomes 1, 0 becomes 12, and 12 stays 12.
                if (use12h) {
                    if (hour > 12) hour -= 12
                    if (hour == 0) hour = 12
                }
                // padStart forces two digits, e.g. 7 becomes "07", before any digit conversion.
                val hStr = hour.toString().padStart(2, '0')
                val mStr = minute.toString().padStart(2, '0')
                val hourText   = if (numberFormat == "arabic") toArabicDigitsAlt2(hStr) else hStr
                val minuteText = if (numberFormat == "arabic") toArabicDigitsAlt2(mStr) else mStr

                // ── التاريخ ──
                val dates     = DateFormatter.getDates(hijriOffset)
                // numberFormat is passed to DateFormatter so the date lines follow the same digit
                // setting as the time.
                val hijriDate = DateFormatter.format(dates, DateFormatType.HIJRI_D_MONTH_Y, numberFormat)
                val gregDate  = DateFormatter.format(dates, DateFormatType.DAY_AR_D_MONTH_Y,    numberFormat)

                // ── الخط ──
                val typeface = FontRegistry.getTypeface(context, selectedFont)

                // ── الأبعاد الحقيقية ──
                val options  = manager.getAppWidgetOptions(appWidgetId)
                val density  = context.resources.displayMetrics.density
                // Width prefers the max-width option and height the min-height option, each
                // falling back to the other key and then to 320 or 155 dp; dp are multiplied by
                // density, so 320 at density 2.75 gives 880 px. Bundle.getInt uses a fallback only
                // when the key is absent, so a stored 0 stays 0 until the clamps below.
                var widthPx  = (options.getInt(
                    AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320)
                ) * density).toInt()
                var heightPx = (options.getInt(
                    AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 155)
                ) * density).toInt()
                // Clamps the bitmap to at least 200 by 100 px so drawing always has a usable area.
                if (widthPx  < 200) widthPx  = 200
                if (heightPx < 100) heightPx = 100

                // ── رسم الـ Bitmap ──
                val bitmap = renderClockBitmap(
                    context    = context,
                    widthPx    = widthPx, heightPx   = heightPx,
                    typeface   = typeface,
                    hour       = hourText,  minute  = minuteText,
                    hijriDate  = hijriDate, gregDate = gregDate,
                    centers    = showHijri, dateLine = showGreg,
                    bgColor    = bgColor,   bgAlpha  = bgAlpha,
                    showBgGrad = showBgGradient, gradFactor = gradFactor,
                    cornerRadius = cornerRadius,
                    glassColor = glassColor, fillAlpha  = fillAlpha,
                    strokeAlpha= strokeAlpha,hlAlpha    = hlAlpha,
                    shadowAlpha= shadowAlpha,lightAngle = lightAngle,
                    clockSize  = clockSize,  colonSize  = colonSize,
                    dateSize   = dateSize,   colonStyle = colonStyle,
                    hijriColor = hijriColor, gregColor  = gregColor,
                    showSeparator = showSeparator, separatorColor = separatorColor
                )

                // The canvas bitmap is set before WidgetStyler.applyStyle, and the tap target is
                // clock_canvas rather than android.R.id.background.
                val views = RemoteViews(context.packageName, R.layout.glass_clock_widget)
                views.setImageViewBitmap(R.id.clock_canvas, bitmap)
                WidgetStyler.applyStyle(context, views)
                setClickAction(context, views, R.id.clock_canvas, style)
                manager.updateAppWidget(appWidgetId, views)

            } catch (e: Exception) {
                // Only the message is logged here; no update is sent, so the widget keeps its last
                // content.
                WidgetHelpers.logError("Error: ", e.message, "GlassClock")
            }
        }
    }
}
