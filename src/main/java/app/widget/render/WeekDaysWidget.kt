/*
 * Shows a picture of the current weekday, framed with a soft shadow, a white border and a top
 * gloss. The picture comes from one of three drawable sets, chosen by the weekdays_style
 * preference. updateWidgets builds that picture once as an 800 by 800 bitmap and hands the same
 * bitmap to every id it is given, each with a click action keyed weekDays_<id>. onUpdate passes
 * the ids the system supplies. onReceive redraws all placed instances on update broadcasts and
 * when the date changes.
 */
package app.widget.render

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.widget.RemoteViews
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale
import com.bravovel.widget.R
import app.calendar.WidgetUtils
import app.log.WidgetHelpers
import app.scheduler.WidgetHelper
import java.util.Calendar

class WeekDaysWidget : AppWidgetProvider() {
    
    companion object {
        const val DEFAULT_VALUE = 0

        fun updateWidgets(context: Context, appWidgetIds: IntArray) {
            // No ids means nothing to draw, so the decode and canvas work is skipped.
            if (appWidgetIds.isEmpty()) return

            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val appWidgetManager = AppWidgetManager.getInstance(context)

            // قراءة اختيار ستايل المستخدم
            val selectedStyle = try {
                // Reading through prefs.all with toString accepts the value whatever type it was
                // stored as. A missing key or any exception selects fff.
                prefs.all["weekdays_style"]?.toString() ?: "fff"
            } catch (_: Exception) { "fff" }

            // تحديد أي صورة سنعرض بناءً على يوم الأسبوع
            val dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            // style_a uses the day_* set, fff (also the default) uses the day_*1 set, and any
            // other value uses the third set. Each branch falls back to a fixed image for an
            // unexpected day value.
            val dayResId = if (selectedStyle == "style_a") {
                when (dayOfWeek) {
                    Calendar.MONDAY -> R.drawable.day_mon
                    Calendar.TUESDAY -> R.drawable.day_tue
                    Calendar.WEDNESDAY -> R.drawable.day_wed
                    Calendar.THURSDAY -> R.drawable.day_thu
                    Calendar.FRIDAY -> R.drawable.day_fri
                    Calendar.SATURDAY -> R.drawable.day_sat
                    Calendar.SUNDAY -> R.drawable.day_sun
                    else -> R.drawable.day_mon // Default
                }
            } else if (selectedStyle == "fff") {
                when (dayOfWeek) {
                    Calendar.MONDAY -> R.drawable.day_mon1
                    Calendar.TUESDAY -> R.drawable.day_tue1
                    Calendar.WEDNESDAY -> R.drawable.day_wed1
                    Calendar.THURSDAY -> R.drawable.day_thu1
                    Calendar.FRIDAY -> R.drawable.day_fri1
                    Calendar.SATURDAY -> R.drawable.day_sat1
                    Calendar.SUNDAY -> R.drawable.day_sun1
                    else -> R.drawable.day_mon1 // Default
                }
            } else {
                when (dayOfWeek) {
                    Calendar.MONDAY -> R.drawable.mn
                    Calendar.TUESDAY -> R.drawable.td
                    Calendar.WEDNESDAY -> R.drawable.wd
                    Calendar.THURSDAY -> R.drawable.tsd
                    Calendar.FRIDAY -> R.drawable.fd
                    Calendar.SATURDAY -> R.drawable.std
                    Calendar.SUNDAY -> R.drawable.sn
                    else -> R.drawable.sn // Default
                }
            }

            // إنشاء البيتماب
            val targetSize = 800
            val widgetBitmap = createBitmap(targetSize, targetSize)
            val canvas = WidgetHelpers.createCanvas(widgetBitmap, "createBitmap(...)", widgetBitmap)
            val dayBitmap = BitmapFactory.decodeResource(context.resources, dayResId)

            // تغيير حجم الصورة داخل الكانفاس مع إعطاء مساحة للظل الجميل
            val drawSize = 720 // مساحة صغيرة لاستيعاب الظل الجميل
            // Scaling ignores the source aspect ratio, so any drawable ends up 720 by 720.
            val scaledBitmap = dayBitmap.scale(drawSize, drawSize)

            // حساب الموقع لوضع الصورة في المنتصف
            val left = (targetSize - scaledBitmap.width) / 2f
            // Centering gives left = top = (800 - 720) / 2 = 40, so the image and the frames below
            // span 40 to 760 on both axes.
            val top = (targetSize - scaledBitmap.height) / 2f
            canvas.drawBitmap(scaledBitmap, left, top, Paint(Paint.ANTI_ALIAS_FLAG))

            // 1. رسم ظل خارجي جميل (شبه تلاشي)
            val destRect = RectF(left, top, left + scaledBitmap.width, top + scaledBitmap.height)
            // The decorations are drawn after the image, so the shadow stroke, border and gloss
            // sit on top of it. All three use the same rectangle and a 40 px corner radius.
            val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 10f
                color = Color.argb(40, 0, 0, 0) // ظل أسود شفاف ناعم
                maskFilter = BlurMaskFilter(20f, BlurMaskFilter.Blur.NORMAL)
            }
            canvas.drawRoundRect(destRect, 40f, 40f, shadowPaint)
            
            // 2. رسم إطار أنيق داخلي (توهج علوي)
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 6f
                color = Color.argb(200, 255, 255, 255) // أبيض لامع
                maskFilter = BlurMaskFilter(4f, BlurMaskFilter.Blur.NORMAL)
            }
            canvas.drawRoundRect(destRect, 40f, 40f, strokePaint)

            // 3. تأثير Ambient Light (إضاءة علوية ناعمة جداً)
            val glossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = android.graphics.LinearGradient(
                    0f, 0f, targetSize.toFloat(), targetSize.toFloat(),
                    intArrayOf(Color.argb(120, 255, 255, 255), Color.TRANSPARENT),
                    floatArrayOf(0f, 1f),
                    android.graphics.Shader.TileMode.CLAMP
                )
            }
            // The gloss runs from the image top down to destRect.bottom / 2 = 380, so it covers y
            // 40 to 380. Its gradient runs diagonally across the whole 800 px canvas, from white
            // at alpha 120 to transparent.
            canvas.drawRect(destRect.left, destRect.top, destRect.right, destRect.bottom / 2, glossPaint)

            // Recycling happens only after the scaled image has been drawn onto the canvas.
            // widgetBitmap is not recycled, since the RemoteViews below carry it.
            dayBitmap.recycle() // تنظيف الذاكرة

            // One shared bitmap serves all ids; the per-widget work is only the layout, style and
            // click target.
            for (widgetId in appWidgetIds) {
                val views = RemoteViews(context.packageName, R.layout.widget_layout)
                WidgetStyler.applyStyle(context, views)
                val imageViewId = R.id.widget_image
                views.setImageViewBitmap(imageViewId, widgetBitmap)

                val pendingPkg = "weekDays_$widgetId"
                WidgetRenderer.setClickAction(context, views, imageViewId, pendingPkg)

                appWidgetManager.updateAppWidget(widgetId, views)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, widgetIds: IntArray) {
        updateWidgets(context, widgetIds)
    }

    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onDisabled(ctx: Context) {
        super.onDisabled(ctx)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // عند تغيير التاريخ (DATE_CHANGED) أو عند إجبار التحديث، نُحدّث صورة الويدجت
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE || intent.action == Intent.ACTION_DATE_CHANGED) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Broadcasts such as DATE_CHANGED carry no widget ids, so the ids of every placed
            // WeekDaysWidget are fetched from the manager.
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, WeekDaysWidget::class.java))
            updateWidgets(context, ids)
        }
    }
}
