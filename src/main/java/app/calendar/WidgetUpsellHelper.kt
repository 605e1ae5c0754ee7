package app.calendar

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.RemoteViews
import app.widget.render.WidgetRenderer
import com.bravovel.widget.R

object WidgetUpsellHelper {
    /**
     * Checks if the user is premium. If not, updates views to show a 'Requires Premium' overlay
     * instead of the actual widget content.
     * @return true if the user is NOT premium (upsell shown), false if premium.
     */
    @JvmStatic
    fun updateWidgetUpsell(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        views: RemoteViews,
        clickAction: String
    ): Boolean {
        // A failure reading the flag counts as not premium, so the upsell is shown.
        val isPremium =
                try {
                    val sp = context.getSharedPreferences("HomeWidgetPreferences", 0)
                    sp.getBoolean("isPremiumUser", false)
                } catch (e: Exception) {
                    false
                }
        // Only the upsell branch calls updateAppWidget. On the premium branch the caller must push
        // [views] itself.
        if (isPremium) {
            views.setViewVisibility(R.id.widgetRoot, 0) // Show widget
            views.setViewVisibility(R.id.upsellImage, 8) // Hide upsell
            return false // Not upsold
        } else {
            // Determine widget size for dynamic render
            val size = computeWidgetSize(context, manager, appWidgetId, 150, 150)
            views.setViewVisibility(R.id.widgetRoot, 8) // Hide widget
            views.setViewVisibility(R.id.upsellImage, 0) // Show upsell

            // Render the upsell message into a bitmap
            val w = size.widthPx
            val h = size.heightPx
            // These floors keep the bitmap at least 100×80 px whatever size comes back.
            val width = if (w < 100) 100 else w
            val height = if (h < 80) 80 else h
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The literal exceeds Int.MAX_VALUE and is a Long, so toInt is needed to get the ARGB
            // color Int.
            bitmap.eraseColor(0xCC0D0D1A.toInt())
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.WHITE
            paint.textAlign = Paint.Align.CENTER
            val typeface =
                    try {
                        // If the font asset is missing or unreadable, the default typeface is
                        // used.
                        Typeface.createFromAsset(context.assets, "fonts/custom14.ttf")
                    } catch (ex: Exception) {
                        Typeface.DEFAULT
                    }
            paint.typeface = typeface
            // 12sp is converted to px so the text follows the user's font scale.
            paint.textSize =
                    android.util.TypedValue.applyDimension(
                            android.util.TypedValue.COMPLEX_UNIT_SP,
                            12f,
                            context.resources.displayMetrics
                    )
            val canvas = Canvas(bitmap)
            val x = width / 2f
            // drawText takes y as the baseline. With height 200 and textSize 36, the lines sit at
            // y 100 and 140.
            val y = height / 2f
            canvas.drawText("تحتاج إلى الاشتراك", x, y, paint)
            canvas.drawText("في النسخة المدفوعة", x, y + paint.textSize + 4, paint)
            views.setImageViewBitmap(R.id.upsellImage, bitmap)
            // The click is bound to android.R.id.background rather than to the upsell image.
            WidgetRenderer.bindClickAction(
                    context,
                    views,
                    android.R.id.background,
                    clickAction,
            )
            manager.updateAppWidget(appWidgetId, views)
            return true // Upsold
        }
    }

    /**
     * Computes the widget size in pixels, using provider size hints if available, falling back to
     * provided dp defaults, and clamps the result to the given ranges.
     */
    @JvmStatic
    fun computeWidgetSize(
        ctx: Context,
        mgr: AppWidgetManager,
        appWidgetId: Int,
        defaultWidthDp: Int,
        defaultHeightDp: Int,
        clampW: IntRange = 200..1200,
        clampH: IntRange = 80..1200,
        minThresholdDp: Int = 50
    ): WidgetPx {
        // Option values are in dp, and the larger of min and max is used per axis.
        val options = mgr.getAppWidgetOptions(appWidgetId)
        val density = ctx.resources.displayMetrics.density
        val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        val maxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
        val mWDp = maxOf(minW, maxW)
        val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
        val maxH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
        val mHDp = maxOf(minH, maxH)

        // Hints at or below [minThresholdDp], including the 0 returned when the host gives none,
        // fall back to the dp defaults.
        val validW = mWDp.takeIf { it > minThresholdDp } ?: defaultWidthDp
        val validH = mHDp.takeIf { it > minThresholdDp } ?: defaultHeightDp

        // Example: 150dp at density 2.75 gives 412px, inside 200..1200. 500dp at density 3 gives
        // 1500px, clamped to 1200.
        val w = (validW * density).toInt().coerceIn(clampW.first, clampW.last)
        val h = (validH * density).toInt().coerceIn(clampH.first, clampH.last)
        return WidgetPx(w, h)
    }
}
