/*
 * Builds the single-row prayer widget: for each widget id it reads style-scoped appearance
 * settings and the day's raw prayer times from "HomeWidgetPreferences", asks WidgetBitmaps which
 * prayer to target and whether the row is in its iqama window, and computes a countdown and a
 * progress fraction. updateWidget then renders the label, countdown, target time and progress bar
 * as bitmaps inside RemoteViews and pushes them. onUpdate first tags each id in "widget_types" and
 * then calls updateWidget, while update, date and time broadcasts are also routed to
 * WidgetBitmaps.updateRowWidgets. Any exception during a refresh is logged, and updateAppWidget is
 * then never reached for that widget.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import background.StreamReader
import app.log.WidgetHelpers
import app.widget.render.FontRegistry
import app.widget.render.IqamaTimes
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import java.util.Calendar
import java.util.Locale

class PrayerRowWidgetProvider : AppWidgetProvider() {

    /**
     * Each id is tagged with this provider's name before any rendering starts, so the tag is
     * written even if a later render throws.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
                .putString("type_$id", "PrayerRowWidgetProvider").apply()
        }
        for (appWidgetId in appWidgetIds) {
            updateWidget(appWidgetId, appWidgetManager, context)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super.onReceive runs first so the framework still dispatches ACTION_APPWIDGET_UPDATE to
        // onUpdate; that action then also reaches updateRowWidgets below, so it takes both paths.
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED -> WidgetBitmaps.updateRowWidgets(context)
        }
    }

    /**
     * Enabling the first instance asks WidgetHelper to schedule updates, and disabling only defers
     * to the base class.
     */
    override fun onEnabled(ctx: Context) { super.onEnabled(ctx); WidgetHelper.scheduleAllUpdates(ctx) }
    override fun onDisabled(ctx: Context) { super.onDisabled(ctx) }

    companion object {
        /**
         * Gives the same "prayerRow_<key>_<style>" pattern as the prefKey lambda in updateWidget,
         * with the style first; for example ("tl2", "textColor") gives "prayerRow_textColor_tl2".
         */
        fun buildPrefKey(style: String, key: String): String {
            return "prayerRow_${key}_$style"
        }

        fun updateWidget(WidgetID: Int, WidgetManager: AppWidgetManager, context: Context) {
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val views = RemoteViews(context.packageName, R.layout.widget_prayer_row)

                // Every appearance key below carries this style as a suffix, so each style keeps
                // its own saved settings; a missing or null value falls back to "default".
                val currentStyle = prefs.getString("prayerRow_widgetStyle", "default") ?: "default"

                WidgetStyler.styleViews(context, views)

                // 1. قراءة المظهر والستايل
                val use12HourFormat = prefs.getBoolean("global_use12h", true)
                // With style "default", "textColor" becomes "prayerRow_textColor_default".
                val prefKey: (String) -> String = { baseKey -> "prayerRow_${baseKey}_$currentStyle" }

                val prayerTextColor = WidgetBitmaps.parseHexOrOriginal(0xFFFFFFFF.toInt(), prefs.getString(prefKey("textColor"), null))
                val accentColor     = WidgetBitmaps.parseHexOrOriginal(0xFF4CAF50.toInt(), prefs.getString(prefKey("accentColor"), null))
                val widgetBgColor   = WidgetBitmaps.parseHexOrOriginal(0xFF1A1A2E.toInt(), prefs.getString(prefKey("bgColor"), null))

                // Raw values come from prefs.all together with a default, rather than from a typed
                // getter, which would throw ClassCastException when the stored type differs.
                val bgAlpha = WidgetBitmaps.readFloatNumber(prefs.all[prefKey("bgOpacity")], 0.15f)
                val cornerRadius = WidgetBitmaps.readFloatNumber(prefs.all[prefKey("cornerRadius")], 25f)
                val remainingFontSize = WidgetBitmaps.readFloatNumber(prefs.all[prefKey("remainingSize")], 14f)
                val prayerNameFontSize = WidgetBitmaps.readFloatNumber(prefs.all[prefKey("labelSize")], 12f)
                val prayerTimeFontSize = WidgetBitmaps.readFloatNumber(prefs.all[prefKey("timeSize")], 18f)

                val selectedFontName = prefs.getString(prefKey("fontFamily"), "brandfont19")
                val baseTypeface = FontRegistry.getTypeface(context, selectedFontName ?: "brandfont19")
                // The bold variant is derived from the selected face and is used only for the
                // countdown text.
                val boldTypeface = Typeface.create(baseTypeface, Typeface.BOLD)

                // 2. قراءة الأوقات الفعلية
                val fajrTimeRaw    = prefs.getString("fajr_raw", null) ?: "--:--"
                val dhuhrTimeRaw   = prefs.getString("dhuhr_raw", null) ?: "--:--"
                val asrTimeRaw     = prefs.getString("asr_raw", null) ?: "--:--"
                val maghribTimeRaw = prefs.getString("maghrib_raw", null) ?: "--:--"
                val ishaTimeRaw    = prefs.getString("isha_raw", null) ?: "--:--"

                // The first element of the pair is used as the prayer key, and the second selects
                // the iqama countdown branch below.
                val p = WidgetBitmaps.getCurrentPrayer(prefs, currentStyle, fajrTimeRaw, dhuhrTimeRaw, asrTimeRaw, maghribTimeRaw, ishaTimeRaw)
                val nextPrayer = p.first
                val isPreIqama = p.second

                // Any key other than the five names maps to "--:--".
                val targetTimeRaw = when (nextPrayer) {
                    "fajr"     -> fajrTimeRaw
                    "dhuhr"    -> dhuhrTimeRaw
                    "asr"      -> asrTimeRaw
                    "maghrib"  -> maghribTimeRaw
                    "isha"     -> ishaTimeRaw
                    else       -> "--:--"
                }

                val now = Calendar.getInstance()
                // Seconds since local midnight, so 13:00:00 gives 46800.
                val nowSecs = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)

                // The offset is in minutes and is converted to seconds two lines below.
                val iqamaOffset = IqamaTimes.getIqamaOffset(prefs, nextPrayer, currentStyle)
                val parts = targetTimeRaw.split(":")
                // Parses "HH:mm" into seconds; the "--:--" placeholder makes toInt throw here, so
                // the catch block logs it and nothing is pushed.
                val targetTimeSecs = (parts[0].toInt() * 3600) + (parts[1].toInt() * 60)
                val iqamaOffsetSecs = iqamaOffset * 60
                var targetIqamaSecs = targetTimeSecs + iqamaOffsetSecs

                val label: String
                val countdownText: String
                val progress: Float
                // Example of the iqama branch: dhuhr at 12:30 (45000) with a 15-minute offset
                // (900), checked at 12:36 (45360), counts down 540 s with progress
                // (45360−45000)/900 = 0.4; an offset of zero gives full progress.
                if (isPreIqama) {
                    label = "متبقي للإقامة"
                    // An iqama time that has already passed is taken as tomorrow's by adding
                    // 86400; the strict < lets an exact match show zero.
                    val diff = (if (targetIqamaSecs < nowSecs) targetIqamaSecs + 86400 else targetIqamaSecs) - nowSecs
                    countdownText = WidgetBitmaps.formatCountdown(diff.toLong())
                    val totalIqama = iqamaOffsetSecs
                    progress = if (totalIqama > 0) ((nowSecs - targetTimeSecs) / totalIqama.toFloat()).coerceIn(0f, 1f) else 1f
                } else {
                    label = "متبقي للصلاة"
                    // Here <= is used, so at the exact prayer second the countdown shows 24 h; for
                    // example, a next fajr at 05:00 (18000) seen at 22:00 (79200) gives
                    // 18000+86400−79200 = 25200 s, which is seven hours.
                    val diff = (if (targetTimeSecs <= nowSecs) targetTimeSecs + 86400 else targetTimeSecs) - nowSecs
                    countdownText = WidgetBitmaps.formatCountdown(diff.toLong())

                    val prRow = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")
                    val cIndex = prRow.indexOf(nextPrayer)
                    // The previous prayer is the list entry before the target; for fajr (index 0)
                    // or an unknown key (index −1) it wraps to isha.
                    val pPrevRaw = when (if (cIndex > 0) prRow[cIndex - 1] else "isha") {
                        "fajr"     -> fajrTimeRaw
                        "dhuhr"    -> dhuhrTimeRaw
                        "asr"      -> asrTimeRaw
                        "maghrib"  -> maghribTimeRaw
                        "isha"     -> ishaTimeRaw
                        else       -> "00:00"
                    }
                    val prp = pPrevRaw.split(":")
                    val prevTimeSecs = (prp[0].toInt() * 3600) + (prp[1].toInt() * 60)
                    var nextTimeSecsVal = targetTimeSecs
                    // A slot that crosses midnight, such as isha to fajr, gets its end moved into
                    // tomorrow so that totalSlot stays positive.
                    if (nextTimeSecsVal <= prevTimeSecs) nextTimeSecsVal += 86400
                    val totalSlot = nextTimeSecsVal - prevTimeSecs
                    // بعد منتصف الليل يُحسب الوقت المنقضي منذ الصلاة السابقة عبر اليوم
                    val currentOffset = if (nowSecs < prevTimeSecs) nowSecs + 86400 - prevTimeSecs else nowSecs - prevTimeSecs
                    // Example: isha at 20:00 (72000) and fajr at 04:30 (16200, which becomes
                    // 102600) give a slot of 30600; at 01:00 (3600) the offset is 3600+86400−72000
                    // = 18000, so progress is about 0.59.
                    progress = if (totalSlot > 0 && currentOffset >= 0) (currentOffset / totalSlot.toFloat()).coerceIn(0f, 1f) else 0f
                }

                // 4. حقن الخلفية
                val cornerRadiusRes = when {
                    // The radius selects a background drawable by bucket, so 30 gives the rounded
                    // fill and anything above 75 uses the transparent drawable.
                    cornerRadius <= 10  -> R.drawable.widget_bg_sharp_fill
                    cornerRadius <= 25  -> R.drawable.widget_bg_default_fill
                    cornerRadius <= 45  -> R.drawable.widget_bg_rounded_fill
                    cornerRadius <= 75  -> R.drawable.widget_bg_oval_fill
                    else                -> R.drawable.bg_widget_transparent
                }
                // setClipToOutline is only set through RemoteViews on Android 12 (S) and later.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    views.setBoolean(R.id.main_widget_layout, "setClipToOutline", true)
                }
                // The background step receives both the bucketed drawable and the raw colour,
                // alpha and radius, together with the "prayerRow" prefix and the style.
                StreamReader.applyBackground(context, WidgetManager, WidgetID, views, cornerRadiusRes, widgetBgColor, bgAlpha, cornerRadius, "prayerRow", currentStyle, prefs)

                // 5. أيقونة الصلاة القادمة
                val iconRes = when (nextPrayer) {
                    "dhuhr"   -> R.drawable.ic_sun
                    "asr"     -> R.drawable.ic_cloud
                    "maghrib" -> R.drawable.ic_sunset
                    "isha"    -> R.drawable.ic_moon
                    else      -> R.drawable.ic_sunrise
                }
                // Fajr and any unexpected key fall through to the sunrise icon.
                views.setImageViewResource(R.id.prayer_icon, iconRes)

                // 6. رسم النصوص كصور
                views.setImageViewBitmap(R.id.time_remaining_label, createTextBitmap(prayerNameFontSize, prayerTextColor, context, baseTypeface, label))
                // The view time_remaining_label above shows the label sized by labelSize, while
                // prayer_name_today_or_tomorrow shows the bold countdown sized by remainingSize.
                views.setImageViewBitmap(R.id.prayer_name_today_or_tomorrow, createTextBitmap(remainingFontSize, accentColor, context, boldTypeface, countdownText))

                val displayTime: String
                if (isPreIqama) {
                    val totalTargetSecs = targetTimeSecs + iqamaOffsetSecs
                    // In the iqama branch the shown time is the prayer time plus the offset,
                    // wrapped with % 24; for example, isha at 23:50 plus 20 minutes is 87000 s,
                    // which shows as "00:10".
                    val h = (totalTargetSecs / 3600) % 24
                    val m = (totalTargetSecs % 3600) / 60
                    // Locale.US keeps ASCII digits in the string handed to formatDisplayTime,
                    // whatever the device locale.
                    val rawTimeStr = String.format(Locale.US, "%02d:%02d", h, m)
                    displayTime = WidgetBitmaps.formatDisplayTime(rawTimeStr, use12HourFormat)
                } else {
                    displayTime = WidgetBitmaps.formatDisplayTime(targetTimeRaw, use12HourFormat)
                }
                views.setImageViewBitmap(R.id.prayer_time, createTextBitmap(prayerTimeFontSize, prayerTextColor, context, baseTypeface, displayTime))

                views.setImageViewBitmap(R.id.progress_bar, createProgressBitmap(context, progress, accentColor))
                // The dua text view is always hidden in this widget.
                views.setViewVisibility(R.id.dua_text, View.GONE)

                // ✅ تطبيق الستايل على التخطيط الرئيسي
                WidgetRenderer.applyStyleToView(context, views, R.id.main_widget_layout, currentStyle)

                WidgetManager.updateAppWidget(WidgetID, views)
            } catch (error: Exception) {
                // Only the message is logged here; the stack trace goes to standard error.
                Log.e("PrayerRowWidget", "❌ Error: ${error.message}")
                error.printStackTrace()
            }
        }

        // 🔥 تحويل النص إلى صورة
        fun createTextBitmap(sizeDp: Float, color: Int, context: Context, typeface: Typeface, text: String): Bitmap {
            // The text's tight bounds are measured, padded by 16 px in width and 10 px in height
            // with a 10×10 minimum, and the text is drawn centred; sizeDp is passed with the SP
            // unit constant.
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            WidgetHelpers.applyTextStyle(context, TypedValue.COMPLEX_UNIT_SP, sizeDp, paint, typeface)
            paint.textAlign = Paint.Align.CENTER
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            val width = maxOf(bounds.width() + 16, 10)
            val height = maxOf(bounds.height() + 10, 10)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            paint.color = color
            // (descent+ascent)/2 is the distance from the baseline to the glyphs' vertical middle,
            // normally negative, so subtracting it from half the height centres the text
            // vertically.
            val hy = (paint.descent() + paint.ascent()) / 2
            canvas.drawText(text, width / 2f, (height / 2f) - hy, paint)
            return bitmap
        }

        // 🔥 شريط التقدم
        fun createProgressBitmap(context: Context, progress: Float, accentColor: Int): Bitmap {
            // The track is 4 dp high (11 px at density 2.75) and a fixed 200 px wide.
            val heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.resources.displayMetrics).toInt()
            val bitmap = Bitmap.createBitmap(200, heightPx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val cornerRadiusPx = heightPx.toFloat() / 2

            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The track uses the accent RGB at alpha 40 out of 255.
                color = Color.argb(40, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor))
            }
            canvas.drawRoundRect(0f, 0f, 200f, heightPx.toFloat(), cornerRadiusPx, cornerRadiusPx, bgPaint)

            // The fill is never narrower than the track height, so progress 0 still shows a round
            // dot; an 11 px track gives at least 11 px.
            val progressWidth = (200f * progress).coerceAtLeast(cornerRadiusPx * 2)
            val fgPaint = WidgetHelpers.createColorPaint(Paint.ANTI_ALIAS_FLAG, accentColor)
            canvas.drawRoundRect(0f, 0f, progressWidth, heightPx.toFloat(), cornerRadiusPx, cornerRadiusPx, fgPaint)
            return bitmap
        }
    }
}
