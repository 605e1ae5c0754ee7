/*
 * Draws a home-screen widget that shows five prayer times with their Arabic names, a weekday
 * image, and a countdown to the next prayer, all read from SharedPreferences. Date, time, timezone
 * and update broadcasts reach onReceive, which redraws every instance of this provider through
 * updateWidget. onUpdate records each widget id's type in a separate store and then hands off to
 * WidgetBitmaps. updateWidget reads style keys, then colour keys scoped by a colour set that the
 * style names, builds one RemoteViews, renders all text into bitmaps, and pushes the result once.
 * getNextPrayer and getCountdown both compare stored "HH:mm" strings with the current clock, so
 * the highlight and the countdown are worked out from the same time values.
 */
package com.bravovel.widget

import styling.WidgetStyler
import app.calendar.WidgetUtils
import app.scheduler.WidgetHelper
import app.widget.render.FontRegistry
import app.widget.render.WidgetBitmaps
import render.WidgetRenderer

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import java.util.Calendar

class PrayerWidgetProvider : AppWidgetProvider() {
    /**
     * Runs when the first instance of this provider is placed and hands update scheduling to
     * WidgetHelper.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        if (WidgetUtils.isBackgroundServiceEnabled(ctx)) {
            WidgetHelper.scheduleAllUpdates(ctx)
        } else {
            WidgetHelper.scheduleAllUpdates(ctx)
        }
    }

    override fun onDisabled(ctx: Context) = super.onDisabled(ctx)

    override fun onReceive(context: Context, intent: Intent) {
        // AppWidgetProvider's own onReceive sends APPWIDGET_UPDATE on to onUpdate, so for that
        // action both onUpdate and the redraw below run.
        super.onReceive(context, intent)
        when (intent.action) {
            "android.appwidget.action.APPWIDGET_UPDATE",
            "android.intent.action.DATE_CHANGED",
            "android.intent.action.TIME_SET",
            "android.intent.action.TIMEZONE_CHANGED" -> {
                val cls    = PrayerWidgetProvider::class.java
                val mgr    = AppWidgetManager.getInstance(context)
                // Only ids bound to this provider class are returned, so other widget types in the
                // app are not redrawn here.
                val ids    = mgr.getAppWidgetIds(ComponentName(context, cls))
                // With no placed instances there is nothing to redraw, so the preferences are not
                // opened.
                if (ids.isEmpty()) return
                // This store holds both the prayer times and all styling keys, and the same
                // instance is shared by every widget id in the loop.
                val prefs  = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                ids.forEach { updateWidget(context, mgr, it, prefs) }
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Writes "type_<id>" into the separate "widget_types" store; apply() saves in the
        // background, so the update call below does not wait for the write.
        val ed = context.getSharedPreferences("widget_types", Context.MODE_PRIVATE).edit()
        appWidgetIds.forEach { ed.putString("type_$it", "PrayerWidgetProvider") }
        ed.apply()
        WidgetBitmaps.updateAllPrayerWidgets(context)
    }

    companion object {
        /**
         * Lives in the companion so other code can redraw one widget id without a provider
         * instance; it reads every setting from prefs on each call, so a call always reflects the
         * current stored state.
         */
        fun updateWidget(
            context: Context, mgr: AppWidgetManager, id: Int, prefs: SharedPreferences
        ) {
            // Any exception stops this id's update before updateAppWidget is reached, so the
            // widget keeps its previous content and only a message goes to stdout.
            try {
                val views = RemoteViews(context.packageName, R.layout.prayer_widget)
                WidgetStyler.applyStyle(context, views)

                // ── appearance ────────────────────────────────────────────────
                val style       = prefs.getString("prayer_widgetStyle", "fff") ?: "fff"
                // Lookup has two levels: the style names a colour set, and every colour, size,
                // font and countdown key below is suffixed with that set, while number format and
                // day settings use the style suffix. Example: style "fff" with no set stored gives
                // colorSet "fff", so the text colour is read from "prayer_textColor_fff".
                val colorSet    = prefs.getString("prayer_widgetStyle_$style", "fff") ?: "fff"
                // Read through prefs.all so a value stored under any type still becomes a string.
                val numberFmt   = prefs.all["prayer_numberFormat_$style"]?.toString() ?: "arabic"
                val use12h      = prefs.getBoolean("global_use12h", true)

                val showDayName = prefs.getBoolean("prayer_showDayName_$style", true)
                val dayStyle    = prefs.getString("prayer_dayStyle_$style", "style_a") ?: "style_a"
                // The safe cast accepts any stored numeric type; a missing or non-numeric value
                // gives an offset of 0.
                val dayOffset   = (prefs.all["prayer_dayOffset_$style"] as? Number)?.toInt() ?: 0

                // ── colors from styleSet ──────────────────────────────────────
                val textColor   = WidgetBitmaps.parseHexInt(Color.WHITE,                 prefs.getString("prayer_textColor_$colorSet",          null))
                val decorColor  = WidgetBitmaps.parseHexInt(Color.WHITE,                 prefs.getString("prayer_decorColor_$colorSet",         null))
                val finalColor  = WidgetBitmaps.parseHexInt(0xFF4F3924.toInt(),          prefs.getString("prayer_finalWidgetColor_$colorSet",   null))
                val nextColor   = WidgetBitmaps.parseHexInt(0xFFFFC107.toInt(),          prefs.getString("prayer_nextPrayerColor_$colorSet",    null))
                val highlight   = prefs.getBoolean("prayer_highlightNextPrayer_$colorSet", true)
                // Both opacities are clamped to 0..1 before they are scaled to an image alpha of
                // 0..255 further down.
                val bgOpacity   = WidgetBitmaps.anyToFloat(prefs.all["prayer_backgroundOpacity_$colorSet"], 0f).coerceIn(0f, 1f)
                val decorOpc    = WidgetBitmaps.anyToFloat(prefs.all["prayer_decorOpacity_$colorSet"],      0f).coerceIn(0f, 1f)
                val radius      = WidgetBitmaps.anyToFloat(prefs.all["prayer_widgetRadius_$colorSet"],      40f).coerceIn(5f, 105f)
                // These sizes are in sp; the bitmap helpers turn them into pixels using the screen
                // metrics.
                val nameFontSize = WidgetBitmaps.anyToFloat(prefs.all["prayer_nameFontSize_$colorSet"], 15f)
                val timeFontSize = WidgetBitmaps.anyToFloat(prefs.all["prayer_timeFontSize_$colorSet"], 18f)

                // ── countdown ─────────────────────────────────────────────────
                val showCountdown   = prefs.getBoolean("prayer_showCountdown_$colorSet", true)
                val countdownColor  = WidgetBitmaps.parseHexInt(Color.WHITE, prefs.getString("prayer_countdownColor_$colorSet", null))
                val countdownSize   = WidgetBitmaps.anyToFloat(prefs.all["prayer_countdownSize_$colorSet"], 16f)
                // May be null despite the default, which is why the title falls back to the same
                // text again when it is drawn.
                val countdownTitle  = prefs.getString("prayer_countdownTitle_$colorSet", "متبقي للصلاة:")

                // Maps the clamped radius onto five fixed drawables. Example: 40 fails the first
                // two tests and passes the third, so it gives the medium shape; anything above 75
                // up to the clamp of 105 gives the full shape.
                val bgRes = when {
                    radius <= 10f  -> R.drawable.widget_radius_square
                    radius <= 25f  -> R.drawable.widget_radius_light
                    radius <= 45f  -> R.drawable.widget_radius_medium
                    radius <= 75f  -> R.drawable.widget_radius_strong
                    else           -> R.drawable.widget_radius_full
                }
                // Uses the same thresholds as bgRes, so the decor backing always has the same
                // corner bucket as the background.
                val baseBgRes = when {
                    radius <= 10f  -> R.drawable.prayer_widget_radius_square
                    radius <= 25f  -> R.drawable.prayer_widget_radius_light
                    radius <= 45f  -> R.drawable.prayer_widget_radius_medium
                    radius <= 75f  -> R.drawable.prayer_widget_radius_strong
                    else           -> R.drawable.prayer_widget_radius_full
                }

                // setClipToOutline is only called from API 31 on; older releases draw the image
                // without outline clipping.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    views.setBoolean(R.id.widget_background, "setClipToOutline", true)
                }
                views.setImageViewResource(R.id.widget_background, bgRes)
                views.setInt(R.id.widget_background, "setColorFilter", finalColor)
                // Truncates toward zero, so an opacity of 0.5 becomes alpha 127.
                views.setInt(R.id.widget_background, "setImageAlpha", (bgOpacity * 255).toInt())

                // ── decor ─────────────────────────────────────────────────────
                val decorKey = prefs.getString("prayer_decorImage_$colorSet", "decor_1")
                // A null or empty key skips this block, leaving the decor view with whatever
                // visibility the layout gives it.
                if (!decorKey.isNullOrEmpty()) {
                    // Resolves a drawable by name at run time; a result of 0 means no such
                    // resource exists, and the decor is then hidden.
                    val decorId = context.resources.getIdentifier(decorKey, "drawable", context.packageName)
                    if (decorId != 0) {
                        views.setViewVisibility(R.id.widget_decor, View.VISIBLE)
                        views.setImageViewResource(R.id.widget_decor, decorId)
                        views.setInt(R.id.widget_decor, "setBackgroundResource", baseBgRes)
                        views.setInt(R.id.widget_decor, "setColorFilter",         decorColor)
                        views.setInt(R.id.widget_decor, "setImageAlpha",          (decorOpc * 255).toInt())
                    } else {
                        views.setViewVisibility(R.id.widget_decor, View.GONE)
                    }
                }

                // ── prayer times ──────────────────────────────────────────────
                val fajr    = prefs.getString("fajr_raw",    "--:--") ?: "--:--"
                // "--:--" marks a missing time, and formatTime, getNextPrayer and getCountdown
                // each test for it. The value stored under "dhuhr_raw" goes into sunrise and is
                // shown under the "dhuhr" key in the views whose ids say sunrise.
                val sunrise = prefs.getString("dhuhr_raw",   "--:--") ?: "--:--"
                val asr     = prefs.getString("asr_raw",     "--:--") ?: "--:--"
                val maghrib = prefs.getString("maghrib_raw", "--:--") ?: "--:--"
                val isha    = prefs.getString("isha_raw",    "--:--") ?: "--:--"

                // Computed once so the text colour, the icon and the countdown below all point at
                // the same prayer.
                val next = getNextPrayer(fajr, sunrise, asr, maghrib, isha)

                // Keys match the names getNextPrayer returns, so the highlight test compares the
                // same strings.
                val timeViews = mapOf(
                    "fajr"     to R.id.prayer_fajr,
                    "dhuhr"    to R.id.prayer_sunrise,
                    "asr"      to R.id.prayer_asr,
                    "maghrib"  to R.id.prayer_maghrib,
                    "isha"     to R.id.prayer_isha,
                )
                val nameViews = mapOf(
                    "fajr"     to R.id.prayer_fajr_name,
                    "dhuhr"    to R.id.prayer_sunrise_name,
                    "asr"      to R.id.prayer_asr_name,
                    "maghrib"  to R.id.prayer_maghrib_name,
                    "isha"     to R.id.prayer_isha_name,
                )
                val nameArM = mapOf(
                    "fajr"     to "الفجر",
                    "dhuhr"    to "الظهر",
                    "asr"      to "العصر",
                    "maghrib"  to "المغرب",
                    "isha"     to "العشاء",
                )

                // ── typeface للأوقات والأسماء ─────────────────────────────────
                val fontName  = prefs.getString("prayer_font_$colorSet", "Qomra") ?: "Qomra"
                // The result is passed to every bitmap helper, and those helpers take a non-null
                // Typeface.
                val typeface  = FontRegistry.getTypeface(context, fontName)

// ── day name ──────────────────────────────────────────────────────
                val calendarForDay = Calendar.getInstance()
                // Shifts the shown weekday; for example, an offset of 1 on a Saturday selects the
                // Sunday image, and negative offsets move back.
                calendarForDay.add(Calendar.DAY_OF_YEAR, dayOffset)
                if (showDayName) {
                    views.setViewVisibility(R.id.widget_day_background_layout, View.VISIBLE)
                    // Sunday falls through to each style's default drawable
                    val dayIconRes = when (dayStyle) {
                        "styleone" -> when (calendarForDay.get(Calendar.DAY_OF_WEEK)) {
                            Calendar.MONDAY    -> R.drawable.monday_styleone
                            Calendar.TUESDAY   -> R.drawable.tuesday_styleone
                            Calendar.WEDNESDAY -> R.drawable.wednesday_styleone
                            Calendar.THURSDAY  -> R.drawable.thursday_styleone
                            Calendar.FRIDAY    -> R.drawable.friday_styleone
                            Calendar.SATURDAY  -> R.drawable.saturday_styleone
                            else               -> R.drawable.sunday_styleone
                        }
                        "style_a" -> when (calendarForDay.get(Calendar.DAY_OF_WEEK)) {
                            Calendar.MONDAY    -> R.drawable.prayer_monday
                            Calendar.TUESDAY   -> R.drawable.prayer_tuesday
                            Calendar.WEDNESDAY -> R.drawable.prayer_wednesday
                            Calendar.THURSDAY  -> R.drawable.prayer_thursday
                            Calendar.FRIDAY    -> R.drawable.prayer_friday
                            Calendar.SATURDAY  -> R.drawable.prayer_saturday
                            else               -> R.drawable.prayer_sunday
                        }
                        "syle4" -> when (calendarForDay.get(Calendar.DAY_OF_WEEK)) {
                            Calendar.MONDAY    -> R.drawable.syle4_monday
                            Calendar.TUESDAY   -> R.drawable.syle4_tuesday
                            Calendar.WEDNESDAY -> R.drawable.syle4_wednesday
                            Calendar.THURSDAY  -> R.drawable.syle4_thursday
                            Calendar.FRIDAY    -> R.drawable.syle4_friday
                            Calendar.SATURDAY  -> R.drawable.syle4_saturday
                            else               -> R.drawable.syle4_sunday
                        }
                        "white" -> when (calendarForDay.get(Calendar.DAY_OF_WEEK)) {
                            Calendar.MONDAY    -> R.drawable.prayer_monday_white
                            Calendar.TUESDAY   -> R.drawable.prayer_tuesday_white
                            Calendar.WEDNESDAY -> R.drawable.prayer_wednesday_white
                            Calendar.THURSDAY  -> R.drawable.prayer_thursday_white
                            Calendar.FRIDAY    -> R.drawable.prayer_friday_white
                            Calendar.SATURDAY  -> R.drawable.prayer_saturday_white
                            else               -> R.drawable.prayer_sunday_white
                        }
                        "fff" -> when (calendarForDay.get(Calendar.DAY_OF_WEEK)) {
                            Calendar.MONDAY    -> R.drawable.monday
                            Calendar.TUESDAY   -> R.drawable.tuesday
                            Calendar.WEDNESDAY -> R.drawable.wednesday
                            Calendar.THURSDAY  -> R.drawable.thursday
                            Calendar.FRIDAY    -> R.drawable.friday
                            Calendar.SATURDAY  -> R.drawable.saturday
                            else               -> R.drawable.sunday
                        }
                        else -> when (calendarForDay.get(Calendar.DAY_OF_WEEK)) {
                            Calendar.MONDAY    -> R.drawable.prayer_style_monday
                            Calendar.TUESDAY   -> R.drawable.prayer_style_tuesday
                            Calendar.WEDNESDAY -> R.drawable.prayer_style_wednesday
                            Calendar.THURSDAY  -> R.drawable.prayer_style_thursday
                            Calendar.FRIDAY    -> R.drawable.prayer_style_friday
                            Calendar.SATURDAY  -> R.drawable.prayer_style_saturday
                            else               -> R.drawable.prayer_style
                        }
                    }
                    // The day image is tinted with the text colour, and the separate date view is
                    // hidden while it is shown.
                    views.setImageViewResource(R.id.widget_day_background, dayIconRes)
                    views.setInt(R.id.widget_day_background, "setColorFilter", textColor)
                    views.setViewVisibility(R.id.widget_date, View.GONE)
                } else {
                    // Only the day layout is hidden here; the visibility of widget_date is left as
                    // the layout sets it.
                    views.setViewVisibility(R.id.widget_day_background_layout, View.GONE)
                }

                // ── prayer times + names → Bitmaps ────────────────────────────
                timeViews.forEach { (prayer, viewId) ->
                    val raw       = when (prayer) {
                        "fajr"    -> fajr;    "dhuhr"  -> sunrise
                        "asr"     -> asr;     "maghrib"-> maghrib
                        "isha"    -> isha;    else     -> "--:--"
                    }
                    // Converts to 12-hour form first if enabled, then hands the string to
                    // localizeTime with the chosen number format.
                    val formatted = WidgetBitmaps.localizeTime(formatTime(raw, use12h), numberFmt)
                    // Highlighting needs both the setting and a match with the next prayer;
                    // otherwise the plain text colour is used.
                    val color     = if (highlight && prayer == next) nextColor else textColor
                    // Text is drawn into a bitmap so the chosen typeface appears, since
                    // RemoteViews has no call to set a TextView's typeface.
                    views.setImageViewBitmap(viewId, createWideTextBitmap(timeFontSize, color, context, typeface, formatted))
                }
                nameViews.forEach { (prayer, viewId) ->
                    val color = if (highlight && prayer == next) nextColor else textColor
                    views.setImageViewBitmap(viewId, createWideTextBitmap(nameFontSize, color, context, typeface, nameArM[prayer] ?: ""))
                }

                // ── next-prayer highlight icon ────────────────────────────────
                val prayerIconViews = mapOf(
                    "fajr"    to R.id.prayer_next_fajr,
                    "dhuhr"   to R.id.prayer_next_sunrise,
                    "asr"     to R.id.prayer_next_asr,
                    "maghrib" to R.id.prayer_next_maghrib,
                    "isha"    to R.id.prayer_next_isha,
                )
                // All five icons are hidden first so that at most one, the current next prayer's,
                // ends up visible.
                prayerIconViews.values.forEach { views.setViewVisibility(it, View.GONE) }
                if (highlight) {
                    // getNextPrayer only returns one of these five keys, so the lookup finds an
                    // icon whenever highlighting is on.
                    prayerIconViews[next]?.let {
                        views.setViewVisibility(it, View.VISIBLE)
                        views.setInt(it, "setColorFilter", nextColor)
                    }
                }

                // ── click action ──────────────────────────────────────────────
                WidgetRenderer.setClickAction(context, views, android.R.id.background, style)

                // ── countdown ─────────────────────────────────────────────────
                val nextTime = when (next) {
                    "fajr"    -> fajr;    "dhuhr"   -> sunrise
                    "asr"     -> asr;     "maghrib" -> maghrib
                    "isha"    -> isha;    else      -> "--:--"
                }
                // Worked out even when the countdown is hidden; a missing or unparsable time gives
                // zeros.
                val cd = getCountdown(nextTime)
                // Numbers are not zero-padded, so five minutes reads "5", not "05", before digit
                // localisation.
                val h  = WidgetBitmaps.localizeTime(cd.first.toString(), numberFmt)
                val m  = WidgetBitmaps.localizeTime(cd.second.toString(), numberFmt)
                val s  = WidgetBitmaps.localizeTime(cd.third.toString(), numberFmt)

                if (showCountdown) {
                    views.setViewVisibility(R.id.countdown_container, View.VISIBLE)
                    // The title is drawn 4 sp smaller than the digits and uses the wider padding.
                    views.setImageViewBitmap(R.id.countdown_title, createWideTextBitmap(countdownSize - 4f, countdownColor, context, typeface, countdownTitle ?: "متبقي للصلاة:"))
                    views.setImageViewBitmap(R.id.countdown_hours,   createTextBitmap(countdownSize, countdownColor, context, typeface, h))
                    views.setImageViewBitmap(R.id.countdown_minutes, createTextBitmap(countdownSize, countdownColor, context, typeface, m))
                    views.setImageViewBitmap(R.id.countdown_seconds, createTextBitmap(countdownSize, countdownColor, context, typeface, s))
                    views.setViewVisibility(R.id.countdown_sep_ms, View.VISIBLE)
                    views.setViewVisibility(R.id.countdown_sep_hm, View.VISIBLE)
                    views.setTextColor(R.id.countdown_sep_ms, countdownColor)
                    views.setTextColor(R.id.countdown_sep_hm, countdownColor)
                } else {
                    views.setViewVisibility(R.id.countdown_container, View.GONE)
                }

                // The whole RemoteViews is sent in one call at the end, so a failure at any step
                // above sends nothing.
                mgr.updateAppWidget(id, views)

            } catch (e: Exception) {
                println("❌ Error updating widget: ${e.message}")
            }
        }

        /**
         * Measures the tight glyph bounds and adds 20 px to both sides of the bitmap, then centres
         * the text horizontally. The baseline is set to height minus bounds.bottom, so the lowest
         * pixel of the text touches the bottom edge and all extra height lies above it. Example:
         * bounds 30 px tall with bottom 6 give a 50 px bitmap, a baseline at 44, and glyphs
         * filling rows 20 to 50.
         */
        private fun createTextBitmap(
            textSizeSp: Float, color: Int, context: Context, typeface: Typeface, text: String
        ): Bitmap {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
                it.color = color
                it.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.resources.displayMetrics)
                it.typeface = typeface
                it.textAlign = Paint.Align.CENTER
            }
            val bounds = Rect().also { paint.getTextBounds(text, 0, text.length, it) }
            return Bitmap.createBitmap(bounds.width() + 20, bounds.height() + 20, Bitmap.Config.ARGB_8888).also { bmp ->
                Canvas(bmp)
                    .drawText(text, bmp.width / 2f, bmp.height.toFloat() - bounds.bottom, paint)
            }
        }

        /**
         * Same drawing as createTextBitmap but with 40 px of padding per dimension; it is used for
         * times, names and the countdown title, while the digit fields use the tighter version.
         */
        private fun createWideTextBitmap(
            textSizeSp: Float, color: Int, context: Context, typeface: Typeface, text: String
        ): Bitmap {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
                it.color = color
                it.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.resources.displayMetrics)
                it.typeface = typeface
                it.textAlign = Paint.Align.CENTER
            }
            val bounds = Rect().also { paint.getTextBounds(text, 0, text.length, it) }
            return Bitmap.createBitmap(bounds.width() + 40, bounds.height() + 40, Bitmap.Config.ARGB_8888).also { bmp ->
                Canvas(bmp)
                    .drawText(text, bmp.width / 2f, bmp.height.toFloat() - bounds.bottom, paint)
            }
        }

        /**
         * Empty or placeholder input comes back as "--:--", and 24-hour mode returns the input
         * unchanged. In 12-hour mode the hour is reduced modulo 12, with 0 shown as 12, and one
         * suffix is added for hours 12 to 23 and another for 0 to 11. Example: "13:05" becomes
         * "1:05" plus the first suffix, and "00:30" becomes "12:30" plus the second. The minutes
         * are kept as typed, and any parse failure returns the input.
         */
        private fun formatTime(time: String, use12h: Boolean): String {
            if (time.isEmpty() || time == "--:--") return "--:--"
            if (!use12h) return time
            return try {
                val parts = time.split(":")
                val hour  = parts[0].toInt()
                val min   = parts[1]
                val ampm  = if (hour >= 12) "م" else "ص"
                val h12   = if (hour % 12 == 0) 12 else hour % 12
                "$h12:$min $ampm"
            } catch (e: Exception) { time }
        }

        /**
         * Turns the current time and each stored time into minutes of the day and returns the
         * first prayer, in list order, whose time is strictly later. Example: at 14:30 (870), with
         * fajr 04:50 (290), dhuhr 12:10 (730) and asr 15:30 (930), the result is "asr".
         * Placeholder and unparsable entries are skipped. Once every time has passed, it wraps to
         * the first non-placeholder entry, and with none it returns "fajr".
         */
        private fun getNextPrayer(fajr: String, dhuhr: String, asr: String, maghrib: String, isha: String): String {
            val now = Calendar.getInstance()
            val cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            val prayers = listOf(
                "fajr" to fajr, "dhuhr" to dhuhr, "asr" to asr,
                "maghrib" to maghrib, "isha" to isha,
            )
            for ((name, time) in prayers) {
                if (time == "--:--") continue
                val tMin = try {
                    val p = time.split(":"); p[0].toInt() * 60 + p[1].toInt()
                } catch (e: Exception) { continue }
                // Strict comparison means that during a prayer's own minute the next one is chosen
                // instead.
                if (tMin > cur) return name
            }
            return prayers.firstOrNull { it.second != "--:--" }?.first ?: "fajr"
        }

        /**
         * Sets a target for today at the stored hour and minute with zero seconds, and moves it to
         * tomorrow if that moment is not in the future, so after the last prayer it counts down to
         * the first one. Example: at 23:00:00 with target "04:30", the target becomes the next
         * day, the difference is 19800 seconds, and the result is (5, 30, 0). A placeholder or
         * parse error gives (0, 0, 0).
         */
        private fun getCountdown(time: String): Triple<Int, Int, Int> {
            if (time == "--:--") return Triple(0, 0, 0)
            return try {
                val now    = Calendar.getInstance()
                val target = Calendar.getInstance()
                val p      = time.split(":")
                target.set(Calendar.HOUR_OF_DAY, p[0].toInt())
                target.set(Calendar.MINUTE,      p[1].toInt())
                target.set(Calendar.SECOND,      0)
                target.set(Calendar.MILLISECOND, 0)
                // Using <= means a target equal to now counts as tomorrow, which agrees with the
                // strict comparison in getNextPrayer.
                if (target.timeInMillis <= now.timeInMillis) target.add(Calendar.DAY_OF_YEAR, 1)
                // The difference is at most about one day in seconds, so the Int conversion cannot
                // overflow.
                val diff = ((target.timeInMillis - now.timeInMillis) / 1000).toInt()
                Triple(diff / 3600, (diff % 3600) / 60, diff % 60)
            } catch (e: Exception) { Triple(0, 0, 0) }
        }
    }
}
