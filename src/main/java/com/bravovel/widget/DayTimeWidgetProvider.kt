/*
 * Draws a home-screen widget showing the time, the weekday as an image, and Hijri and Gregorian
 * dates, all from values in the HomeWidgetPreferences store. System callbacks and the time, date,
 * timezone and update broadcasts all lead into updateWidgets. That method reads every setting once
 * per call, then builds a fresh RemoteViews for each widget id and pushes it to AppWidgetManager.
 * Settings keys end with the chosen widget style, so each style keeps its own values.
 * updateDateViews fills the date images, and createTextBitmap shrinks date text that would run too
 * wide. onDisabled cancels an update alarm when the last instance is removed.
 */
package com.bravovel.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.bitmap.CommonUtils
import app.widget.render.FontRegistry
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import render.WidgetRenderer
import render.WidgetRenderer.createScaledTextBitmap
import render.WidgetRenderer.formatDate
import render.WidgetRenderer.formatDateAlt
import render.WidgetRenderer.formatTime
import render.WidgetRenderer.parseDayTimeFloat
import render.WidgetRenderer.parseHexFallback
import render.WidgetRenderer.setClickAction
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.time.temporal.ChronoUnit
import java.util.Calendar

/**
 * Holds no instance state; all drawing lives in the companion object, which can be called without
 * a provider instance.
 */
class DayTimeWidgetProvider : AppWidgetProvider() {

    /**
     * يتم استدعاؤها عند تحديث الودجيت بواسطة النظام أو عند الإضافة الأولى.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // حفظ أنواع الودجيت لكل ID
        appWidgetIds.forEach { id ->
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$id", "DayTimeWidgetProvider").apply()
        }
        // Before drawing, each id is recorded in the separate widget_types store; for example, id
        // 17 gets type_17 = DayTimeWidgetProvider. apply() writes to disk in the background.
        updateWidgets(context, appWidgetIds)
    }

    /** A resize changes the size the glass background is drawn at, so the widget is redrawn. */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: android.os.Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Only the resized id is redrawn, and updateWidgets then reads that widget's new size from
        // getAppWidgetOptions.
        updateWidgets(context, intArrayOf(appWidgetId))
    }

    /**
     * يتم استدعاؤها عند إضافة أول ودجيت من هذا النوع.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Alarm setup sits here rather than in onUpdate, so it runs once when the first instance
        // is placed, not on every redraw.
        WidgetHelper.scheduleAllUpdates(context)
    }

    /**
     * يتم استدعاؤها عند حذف آخر ودجيت من هذا النوع.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Any failure, such as the alarm service being unavailable, is swallowed so this cleanup
        // does not throw.
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, DayTimeWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            }
            // cancel only matches an alarm whose PendingIntent had the same request code 8003 and
            // an intent with the same action and target class. These values must stay in step with
            // wherever that alarm is set.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                8003,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(pendingIntent)
        } catch (_: Exception) {
            // خطأ — تجاهل
        }
    }

    /**
     * الاستجابة لرسائل بث تغيير الوقت والتاريخ والمنطقة الزمنية وطلبات التحديث.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // super runs first; for update broadcasts that carry widget ids, it already routes them to
        // onUpdate.
        super.onReceive(context, intent)

        when (intent.action) {
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // Every listed action redraws all instances of this provider, found by component,
                // and ignores any ids in the intent. An update broadcast without ids, like the one
                // built in onDisabled, is only handled here.
                try {
                    val widgetManager = AppWidgetManager.getInstance(context)
                    val widgetIds = widgetManager.getAppWidgetIds(
                        ComponentName(context, DayTimeWidgetProvider::class.java)
                    )
                    updateWidgets(context, widgetIds)
                } catch (e: Exception) {
                    // Errors only go to standard output, and the widgets keep their previous look.
                    println("❌ Error in onReceive: ${e.message}")
                }
            }
        }
    }

    companion object {
        /**
         * يحدث جميع الودجيت المحددة بناءً على تفضيلات المستخدم.
         */
        fun updateWidgets(context: Context, appWidgetIds: IntArray) {
            // Returning early when there are no ids also skips reading preferences.
            if (appWidgetIds.isEmpty()) return

            // One try covers the whole pass, so an exception while drawing one widget leaves the
            // later ids in the array undrawn.
            try {
                val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                val widgetManager = AppWidgetManager.getInstance(context)
                // One Calendar is taken per call, so every widget in this pass shows the same
                // hour, minute and weekday. The Hijri date is read separately in updateDateViews.
                val calendar = Calendar.getInstance()

                // قراءة التفضيلات العامة
                val widgetStyle = prefs.getString("daytime_widgetStyle", "default") ?: "default"
                // The offset is read raw from prefs.all because it may be stored as a Long, Int,
                // Double or String. For example, Double -1.0 gives -1 and String "2" gives 2,
                // while an unparsable string or a missing key gives 0.
                val hijriOffset = when (val v = prefs.all["hijriOffset"]) {
                    is Long -> v.toInt()
                    is Int -> v
                    is Double -> v.toInt()
                    is String -> v.toIntOrNull() ?: 0
                    else -> 0
                }
                // Defaults to 12h when the flag is unset; unlike the keys below, this key is
                // global, not per style.
                val timeFormat = if (prefs.getBoolean("global_use12h", true)) "12h" else "24h"
                val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)

                // إعدادات التاريخ
                prefs.getBoolean("daytime_showMonthName_$widgetStyle", true)
                // From here on each key carries the _$widgetStyle suffix; for example,
                // daytime_showHijriDate_default is used when no style is stored.
                val showHijriDate = prefs.getBoolean("daytime_showHijriDate_$widgetStyle", true)
                val showGregorianDate = prefs.getBoolean("daytime_showGregorianDate_$widgetStyle", true)
                val hijriFormat = prefs.getString("daytime_hijriFormat_$widgetStyle", "dd MMMM yyyy هـ") ?: "dd MMMM yyyy هـ"
                val gregorianFormat = prefs.getString("daytime_gregorianFormat_$widgetStyle", "dd MMMM yyyy م") ?: "dd MMMM yyyy م"
                val datePosition = prefs.getString("daytime_datePosition_$widgetStyle", "bottom") ?: "bottom"
                val numberFormat = prefs.getString("daytime_numberFormat_$widgetStyle", "western") ?: "western"
                prefs.getBoolean("daytime_showSeconds_$widgetStyle", true)

                // إعدادات المظهر
                val dayStyle = prefs.getString("daytime_dayStyle_$widgetStyle", "syle2") ?: "syle2"
                val dateTextColor = parseHexFallback(0xFFFFFFFF.toInt(), prefs.getString("daytime_dateTextColor_$widgetStyle", "ffffffff"))
                val textColor = parseHexFallback(0xFFFFFFFF.toInt(), prefs.getString("daytime_textColor_$widgetStyle", "ffffffff"))
                val decorColor = parseHexFallback(0xFFFFFFFF.toInt(), prefs.getString("daytime_decorColor_$widgetStyle", "ffffffff"))
                val finalWidgetColor = parseHexFallback(0xFF111827.toInt(), prefs.getString("daytime_finalWidgetColor_$widgetStyle", "ff111827"))

                // إعدادات الشفافية والمقاسات
                val bgOpacity = parseDayTimeFloat(prefs.all["daytime_backgroundOpacity_$widgetStyle"], 1f).coerceIn(0f, 1f)
                val decorOpacity = parseDayTimeFloat(prefs.all["daytime_decorOpacity_$widgetStyle"], 0f).coerceIn(0f, 1f)
                // Radius is clamped to 5..105 before it picks the background and decor drawables
                // and the glass corner size.
                val radius = parseDayTimeFloat(prefs.all["daytime_widgetRadius_$widgetStyle"], 40f).coerceIn(5f, 105f)
                // The time size is clamped to 30..300 and the date size to 10..80;
                // createTextBitmap reads the date size as sp.
                val timeFontSize = parseDayTimeFloat(prefs.all["daytime_timeFontSize_$widgetStyle"], 200f).coerceIn(30f, 300f)
                val dateFontSize = parseDayTimeFloat(prefs.all["daytime_dateFontSize_$widgetStyle"], 16f).coerceIn(10f, 80f)
                parseDayTimeFloat(prefs.all["daytime_timeVerticalOffset_$widgetStyle"], 0f)
                // This offset is in dp and becomes padding on the date container in
                // updateDateViews; it defaults to 40.
                val dateVerticalOffset = parseDayTimeFloat(prefs.all["daytime_dateVerticalOffset_$widgetStyle"], 40f)

                // الخطوط
                val font = prefs.getString("daytime_font_$widgetStyle", "default") ?: "default"
                val typefaceTime = FontRegistry.getTypeface(context, font)
                val typefaceDate = FontRegistry.getTypeface(context, font)

                // الخلفيات
                val backgroundResId = when {
                    // The first bucket whose bound is not below the radius wins. For example, 40
                    // passes 5, 15, 25 and 35 and lands on bg4, and anything above 85 uses bg.
                    radius <= 5f -> R.drawable.bgzero
                    radius <= 15f -> R.drawable.bg1
                    radius <= 25f -> R.drawable.bg2
                    radius <= 35f -> R.drawable.bg3
                    radius <= 45f -> R.drawable.bg4
                    radius <= 65f -> R.drawable.bg5
                    radius <= 85f -> R.drawable.bg6
                    else -> R.drawable.bg
                }

                // The decor backing uses its own coarser buckets: radius 40 gives decor_bg_4, and
                // anything above 75 gives decor_bg_1.
                val decorRadiusId = when {
                    radius <= 10f -> R.drawable.decor_bg
                    radius <= 25f -> R.drawable.decor_bg_2
                    radius <= 45f -> R.drawable.decor_bg_4
                    radius <= 75f -> R.drawable.decor_bg_5
                    else -> R.drawable.decor_bg_1
                }

                // الزجاج
                val enableGlassBackground = prefs.getBoolean("daytime_enableGlass_$widgetStyle", false)

                // تحديث كل ودجيت
                appWidgetIds.forEach { widgetId ->
                    val rv = RemoteViews(context.packageName, R.layout.daytime_widget_layout)
                    // Actions added to a RemoteViews run in order, so anything the styler adds
                    // runs before the settings applied below.
                    WidgetStyler.applyStyle(context, rv)

                    // حساب الأبعاد
                    val density = context.resources.displayMetrics.density
                    val options = widgetManager.getAppWidgetOptions(widgetId)
                    // The max size is read in dp and converted to pixels; for example, 250 dp at
                    // density 2.75 gives 687 px. Floors of 100 by 50 px keep the size from going
                    // lower.
                    val minW = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250) * density).toInt().coerceAtLeast(100)
                    val minH = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100) * density).toInt().coerceAtLeast(50)

                    // الخلفية
                    if (enableGlassBackground) {
                        // Glass settings are read per widget inside the loop. The two alpha values
                        // are fixed, and everything else comes from per-style keys with the
                        // defaults shown.
                        val config = GlassConfig(
                            cornerRadiusDp = radius,
                            topRightAlpha = 110,
                            bottomLeftAlpha = 5,
                            enableGlow = prefs.getBoolean("daytime_glassEnableGlow_$widgetStyle", true),
                            enableReflection = prefs.getBoolean("daytime_glassEnableReflection_$widgetStyle", true),
                            enableBlur = prefs.getBoolean("daytime_glassEnableBlur_$widgetStyle", true),
                            glowIntensity = parseDayTimeFloat(prefs.all["daytime_glassGlowIntensity_$widgetStyle"], 0.4f),
                            reflectionIntensity = parseDayTimeFloat(prefs.all["daytime_glassReflectionIntensity_$widgetStyle"], 0.4f),
                            blurIntensity = parseDayTimeFloat(prefs.all["daytime_glassBlurIntensity_$widgetStyle"], 0.4f),
                            borderType = try {
                                // valueOf throws for any name that is not a GlassBorderType
                                // constant, including case mismatches, so such values fall back to
                                // CENTER.
                                GlassBorderType.valueOf(prefs.getString("daytime_glassBorderType_$widgetStyle", "CENTER") ?: "CENTER")
                            } catch (_: Exception) { GlassBorderType.CENTER },
                            borderOffsetDp = parseDayTimeFloat(prefs.all["daytime_glassBorderOffset_$widgetStyle"], 0.5f),
                            maxStrokeWidthDp = parseDayTimeFloat(prefs.all["daytime_glassMaxStrokeWidth_$widgetStyle"], 1.2f),
                            topRightThickness = parseDayTimeFloat(prefs.all["daytime_glassTopRightThickness_$widgetStyle"], 0.8f),
                            topLeftThickness = parseDayTimeFloat(prefs.all["daytime_glassTopLeftThickness_$widgetStyle"], 0f),
                            bottomRightThickness = parseDayTimeFloat(prefs.all["daytime_glassBottomRightThickness_$widgetStyle"], 0f),
                            bottomLeftThickness = parseDayTimeFloat(prefs.all["daytime_glassBottomLeftThickness_$widgetStyle"], 0.8f)
                        )
                        val bitmap = CommonUtils.createCardBitmap(minW, minH, density, config)
                        rv.setImageViewBitmap(R.id.widget_background, bitmap)
                        // A zero color filter and full alpha leave the glass bitmap untinted and
                        // opaque. The opacity and widget color settings only affect the resource
                        // background.
                        rv.setInt(R.id.widget_background, "setColorFilter", 0)
                        rv.setInt(R.id.widget_background, "setImageAlpha", 255)
                    } else {
                        // Setting clipToOutline through RemoteViews is only allowed from Android
                        // 12 (API 31), hence the version check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            rv.setBoolean(R.id.widget_background, "setClipToOutline", true)
                        }
                        rv.setImageViewResource(R.id.widget_background, backgroundResId)
                        // setColorFilter(int) tints the drawable with SRC_ATOP, so the chosen
                        // widget color replaces its own color while keeping its shape. bgOpacity
                        // then sets the alpha.
                        rv.setInt(R.id.widget_background, "setColorFilter", finalWidgetColor)
                        rv.setInt(R.id.widget_background, "setImageAlpha", (255 * bgOpacity).toInt())
                    }

                    // الوقت كصورة Bitmap
                    val fullTimeStr = formatTime(timeFormat, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), numberFormat)
                    // HOUR_OF_DAY runs from 0 to 23; turning it into 12h or 24h text with the
                    // chosen digits is left to formatTime.
                    rv.setImageViewBitmap(
                        R.id.time_text_widget,
                        createScaledTextBitmap(context, fullTimeStr, textColor, timeFontSize, typefaceTime, true)
                    )

                    // اسم اليوم
                    val dayResId = when (dayStyle) {
                        "fff" -> when (dayOfWeek) {
                            // Each style maps six weekdays explicitly, so Sunday reaches the else
                            // branch. Any dayStyle not listed, including the default syle2, uses
                            // the day* set.
                            Calendar.SATURDAY -> R.drawable.dddddd
                            Calendar.MONDAY -> R.drawable.dddd
                            Calendar.TUESDAY -> R.drawable.dd
                            Calendar.WEDNESDAY -> R.drawable.sss
                            Calendar.THURSDAY -> R.drawable.sd
                            Calendar.FRIDAY -> R.drawable.ddddd
                            else -> R.drawable.ddss
                        }
                        "white" -> when (dayOfWeek) {
                            Calendar.SATURDAY -> R.drawable.andr_three
                            Calendar.MONDAY -> R.drawable.andr_five
                            Calendar.TUESDAY -> R.drawable.andr_two
                            Calendar.WEDNESDAY -> R.drawable.andr_seven
                            Calendar.THURSDAY -> R.drawable.andr_four
                            Calendar.FRIDAY -> R.drawable.andr_one
                            else -> R.drawable.andr_tren
                        }
                        "style_a" -> when (dayOfWeek) {
                            Calendar.SATURDAY -> R.drawable.tyu5
                            Calendar.MONDAY -> R.drawable.tyu7
                            Calendar.TUESDAY -> R.drawable.tyu8
                            Calendar.WEDNESDAY -> R.drawable.tyu9
                            Calendar.THURSDAY -> R.drawable.tyu10
                            Calendar.FRIDAY -> R.drawable.tyu11
                            else -> R.drawable.tyu4
                        }
                        "syle4" -> when (dayOfWeek) {
                            Calendar.SATURDAY -> R.drawable.we5
                            Calendar.MONDAY -> R.drawable.we7
                            Calendar.TUESDAY -> R.drawable.we8
                            Calendar.WEDNESDAY -> R.drawable.we9
                            Calendar.THURSDAY -> R.drawable.we10
                            Calendar.FRIDAY -> R.drawable.we11
                            else -> R.drawable.we4
                        }
                        "styleone" -> when (dayOfWeek) {
                            Calendar.SATURDAY -> R.drawable.fgfgg5
                            Calendar.MONDAY -> R.drawable.fgfgg7
                            Calendar.TUESDAY -> R.drawable.fgfgg8
                            Calendar.WEDNESDAY -> R.drawable.fgfgg9
                            Calendar.THURSDAY -> R.drawable.fgfgg10
                            Calendar.FRIDAY -> R.drawable.fgfgg11
                            else -> R.drawable.ss
                        }
                        else -> when (dayOfWeek) {
                            Calendar.SATURDAY -> R.drawable.day5
                            Calendar.MONDAY -> R.drawable.day7
                            Calendar.TUESDAY -> R.drawable.day8
                            Calendar.WEDNESDAY -> R.drawable.day9
                            Calendar.THURSDAY -> R.drawable.day10
                            Calendar.FRIDAY -> R.drawable.day11
                            else -> R.drawable.day4
                        }
                    }
                    rv.setImageViewResource(R.id.day_name_text, dayResId)
                    // The weekday image is tinted with the time's textColor, not with
                    // dateTextColor.
                    rv.setInt(R.id.day_name_text, "setColorFilter", textColor)

                    // التواريخ
                    updateDateViews(context, rv, calendar, hijriOffset, showHijriDate, showGregorianDate,
                        hijriFormat, gregorianFormat, datePosition, dateTextColor, dateFontSize,
                        numberFormat, typefaceDate, dateVerticalOffset)

                    // الديكور
                    val decorValue = prefs.getString("daytime_decorImage_$widgetStyle", "decor_1")
                    // A null or empty decor key leaves decor_image as the layout defines it. So
                    // does a name with no matching drawable, because getIdentifier returns 0 in
                    // that case.
                    if (!decorValue.isNullOrEmpty()) {
                        val decorDrawableId = context.resources.getIdentifier(decorValue, "drawable", context.packageName)
                        if (decorDrawableId != 0) {
                            rv.setViewVisibility(R.id.decor_image, View.VISIBLE)
                            rv.setImageViewResource(R.id.decor_image, decorDrawableId)
                            // The backing follows the radius bucket chosen above. For example,
                            // decorOpacity 0.3 gives alpha 76, and the default 0 makes the decor
                            // image fully transparent.
                            rv.setInt(R.id.decor_image, "setBackgroundResource", decorRadiusId)
                            rv.setInt(R.id.decor_image, "setImageAlpha", (255 * decorOpacity).toInt())
                            rv.setInt(R.id.decor_image, "setColorFilter", decorColor)
                        }
                    }

                    // الضغط على الودجيت
                    setClickAction(context, rv, R.id.widget_background, widgetStyle)

                    // Each id gets its own complete RemoteViews, which replaces what that widget
                    // showed before.
                    widgetManager.updateAppWidget(widgetId, rv)
                }
            } catch (e: Exception) {
                // Only the message is printed, and no widget after the failing one is updated in
                // this pass.
                println("❌ Error updating widget: ${e.message}")
            }
        }

        /**
         * يحدث عرض التواريخ (هجري + ميلادي) بناءً على الإعدادات.
         */
        fun updateDateViews(
            context: Context, rv: RemoteViews, calendar: Calendar,
            hijriOffset: Int, showHijri: Boolean, showGregorian: Boolean,
            hijriFormat: String, gregorianFormat: String, datePosition: String,
            dateTextColor: Int, dateFontSize: Float, numberFormat: String,
            typeface: android.graphics.Typeface?, dateVerticalOffset: Float
        ) {
            try {
                val hijriText = if (showHijri) {
                    // The Hijri date comes from HijrahDate.now() shifted by whole days, not from
                    // the passed calendar. For example, an offset of -1 shows yesterday's Hijri
                    // date, and plus() carries the shift across month ends.
                    val hijriDate = HijrahDate.now().plus(hijriOffset.toLong(), ChronoUnit.DAYS)
                    val hYear = hijriDate.get(ChronoField.YEAR)
                    val hMonth = hijriDate.get(ChronoField.MONTH_OF_YEAR)
                    val hDay = hijriDate.get(ChronoField.DAY_OF_MONTH)
                    formatDateAlt(hYear, hMonth, hDay, hijriFormat, numberFormat)
                } else ""

                val gregText = if (showGregorian) {
                    // Calendar.MONTH is zero-based, so adding 1 gives 1..12 before formatting.
                    formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH), gregorianFormat, numberFormat)
                } else ""

                val displayMetrics = context.resources.displayMetrics
                // The offset is in dp; at density 2, the default 40 becomes 80 px.
                val paddingPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, dateVerticalOffset, displayMetrics
                ).toInt()

                // Only the exact string bottom shows topContainer, with the offset as bottom
                // padding; any other value shows bottomContainer, with it as top padding. Each
                // branch sets the visibility of both containers, so only one is ever shown.
                if (datePosition == "bottom") {
                    rv.setViewVisibility(R.id.topContainer, View.VISIBLE)
                    rv.setViewVisibility(R.id.bottomContainer, View.GONE)
                    rv.setViewPadding(R.id.topContainer, 0, 0, 0, paddingPx)

                    // A hidden date is never rendered, so the empty string chosen for it above is
                    // never drawn.
                    if (showHijri) {
                        rv.setViewVisibility(R.id.date_hijri_card, View.VISIBLE)
                        rv.setImageViewBitmap(R.id.date_hijri_text, createTextBitmap(dateFontSize, dateTextColor, context, typeface, hijriText))
                    } else rv.setViewVisibility(R.id.date_hijri_card, View.GONE)

                    if (showGregorian) {
                        rv.setViewVisibility(R.id.date_gregorian_card, View.VISIBLE)
                        rv.setImageViewBitmap(R.id.date_gregorian_text, createTextBitmap(dateFontSize, dateTextColor, context, typeface, gregText))
                    } else rv.setViewVisibility(R.id.date_gregorian_card, View.GONE)
                } else {
                    rv.setViewVisibility(R.id.topContainer, View.GONE)
                    rv.setViewVisibility(R.id.bottomContainer, View.VISIBLE)
                    rv.setViewPadding(R.id.bottomContainer, 0, paddingPx, 0, 0)

                    // The second container has its own card ids, ending in 2. Both dates share the
                    // same size, color and typeface.
                    if (showHijri) {
                        rv.setViewVisibility(R.id.date_hijri_card2, View.VISIBLE)
                        rv.setImageViewBitmap(R.id.date_hijri_text2, createTextBitmap(dateFontSize, dateTextColor, context, typeface, hijriText))
                    } else rv.setViewVisibility(R.id.date_hijri_card2, View.GONE)

                    if (showGregorian) {
                        rv.setViewVisibility(R.id.date_gregorian_card2, View.VISIBLE)
                        rv.setImageViewBitmap(R.id.date_gregorian_text2, createTextBitmap(dateFontSize, dateTextColor, context, typeface, gregText))
                    } else rv.setViewVisibility(R.id.date_gregorian_card2, View.GONE)
                }
            } catch (e: Exception) {
                // A failure here is caught locally, so updateWidgets still sets the decor and
                // pushes the widget.
                println("❌ Error updating dates: ${e.message}")
            }
        }

        /**
         * ينشئ Bitmap لنص معين (تاريخ) باستخدام الإعدادات المحددة.
         */
        fun createTextBitmap(
            fontSizeSp: Float, color: Int, context: Context,
            typeface: android.graphics.Typeface?, textStr: String
        ): Bitmap {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // textSize is set in pixels, converted from sp, so the width check below compares
            // pixels with pixels.
            paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeSp, context.resources.displayMetrics)
            paint.typeface = typeface
            // تصغير حجم الخط إذا تجاوز عرض النص 400
            val textPx = paint.measureText(textStr)
            // Above 400 px, the sp size shrinks in proportion; for example, 16 sp measuring 600 px
            // becomes 16 * 400 / 600 ≈ 10.67 sp, about 400 px wide. Text at or under 400 px keeps
            // its size, and empty text measures 0.
            val adjustedSize = if (textPx > 400f) fontSizeSp * (400f / textPx) else fontSizeSp
            // Only the adjusted size is passed on; this paint is used just for measuring.
            return WidgetRenderer.createScaledTextBitmap(context, textStr, color, adjustedSize, typeface, false)
        }
    }
}
