/*
 * Renders a home-screen battery widget by reading the current battery state and combining it with
 * appearance settings from shared preferences, then pushing the result to each placed instance as
 * RemoteViews. Both onUpdate and onReceive lead to updateWidget. It loads the settings, calls
 * readBatteryStatus and picks a background, either a drawn gradient bitmap or a rounded drawable
 * chosen by corner radius. It then has createBatteryWidgetBitmap draw the bolt, percentage and
 * detail lines into one bitmap. A tap sends a refresh broadcast back to this provider, which
 * redraws every instance. Every settings key ends with the selected style name, so each style
 * keeps its own values.
 */
package com.bravovel.widget

import app.calendar.WidgetUtils
import app.widget.render.BatteryInfo
import app.widget.render.FontRegistry
import app.scheduler.WidgetHelper
import styling.WidgetStyler
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Build
import android.util.TypedValue
import android.widget.RemoteViews
import java.util.Locale

/**
 * Holds no fields, and every redraw reads preferences and battery state afresh, so a throwaway
 * instance renders the same as the one the system creates.
 */
class BatteryWidgetProviderr : AppWidgetProvider() {
    /**
     * Runs when the first instance of this widget is placed and asks WidgetHelper to schedule
     * updates.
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
        // The superclass call comes first so the standard widget broadcasts still reach onUpdate
        // and the other callbacks. The check below only adds the tap refresh and the power and
        // battery actions.
        super.onReceive(context, intent)
        if (intent.action == "BATTERY_WIDGET_REFRESH" || 
            intent.action == Intent.ACTION_BATTERY_CHANGED ||
            intent.action == Intent.ACTION_POWER_CONNECTED ||
            intent.action == Intent.ACTION_POWER_DISCONNECTED) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(
                ComponentName(context, BatteryWidgetProviderr::class.java)
            )
            // With no placed instances there is nothing to redraw.
            if (ids.isEmpty()) return
            // A fresh instance works here because updateWidget depends only on its arguments, not
            // on any provider state.
            val provider = BatteryWidgetProviderr()
            ids.forEach { id -> provider.updateWidget(id, manager, context) }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Records "BatteryWidgetProviderr" under "type_<id>" in the "widget_types" preferences for
        // each id before drawing. apply() writes the values asynchronously.
        appWidgetIds.forEach { id ->
            context.getSharedPreferences("widget_types", Context.MODE_PRIVATE)
                .edit().putString("type_$id", "BatteryWidgetProviderr").apply()
        }
        appWidgetIds.forEach { id -> updateWidget(id, appWidgetManager, context) }
    }

    /**
     * Builds a BatteryInfo from two sources: the level comes from the BatteryManager capacity
     * property, and everything else comes from the sticky battery broadcast.
     */
    fun readBatteryStatus(context: Context): BatteryInfo {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // Passing a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent
        // without registering anything. If that intent is null, every extra below falls back to -1
        // or 0.
        val batteryStatus = context.registerReceiver(null, intentFilter)

        val status = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging, so the label and the time estimate treat a plugged-in
        // full battery the same as one that is filling.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || 
                         status == BatteryManager.BATTERY_STATUS_FULL

        val plugged = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, -1) ?: -1

        // The extra is in tenths of a degree Celsius, so 312 becomes 31.2.
        val temperature = (batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10f
        // The extra is in millivolts, so 4200 becomes 4.2.
        val voltage = (batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_VOLTAGE, 0) ?: 0) / 1000f
        val health = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_HEALTH, -1) ?: -1

        // The estimate needs API 28 and is only asked for while charging. Otherwise it is -1, and
        // any non-positive value later hides the time line.
        val timeRemaining = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isCharging) {
            bm.computeChargeTimeRemaining()
        } else -1L

        // Any other plugged code, including -1 from a missing intent, gives an empty type string.
        val chargingType = when (plugged) {
            BatteryManager.BATTERY_PLUGGED_AC -> "AC"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Wireless"
            else -> ""
        }

        // Only these three health codes get an Arabic word, and every other code shows a dash.
        val healthStatus = when (health) {
            BatteryManager.BATTERY_HEALTH_GOOD -> "جيدة"
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> "سخونة"
            BatteryManager.BATTERY_HEALTH_COLD -> "باردة"
            else -> "—"
        }

        // coerceIn keeps the capacity within 0..100 even if the property returns an out-of-range
        // value such as a negative one.
        return BatteryInfo(
            level = level.coerceIn(0, 100),
            isCharging = isCharging,
            chargingType = chargingType,
            temperature = temperature,
            voltage = voltage,
            health = healthStatus,
            timeRemainingMs = timeRemaining
        )
    }

    /**
     * Redraws one instance by gathering the style settings, reading the battery, setting the
     * background and overlay, drawing the content bitmap, wiring the tap and pushing the views.
     * Any exception is caught, so a failure leaves that instance as it was without affecting other
     * ids.
     */
    private fun updateWidget(appWidgetId: Int, appWidgetManager: AppWidgetManager, context: Context) {
        try {
            val prefs   = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            val views   = RemoteViews(context.packageName, R.layout.battery_widget)

            // The style name becomes the suffix of every later key. For example, "default" reads
            // "battery_accentColor_default".
            val style = prefs.getString("battery_widgettStyle", "default") ?: "default"
            // These styler actions are recorded first, so any later setter in this method on the
            // same view takes effect after them.
            WidgetStyler.applyStyle(context, views)

            // ألوان قابلة للتخصيص
            val bgColor       = parseColorOr(0xFF1A1A1A.toInt(), prefs.getString("battery_backgroundColor_$style", null))
            // The opacity defaults to 0 when no value is stored and is clamped to 0..1. It later
            // becomes the image alpha, where 0.6 gives 153.
            val bgOpacity     = getNumber(prefs.all["battery_backgroundOpacity_$style"], 0f).clamp(0f, 1f)
            val bgGradEnabled = prefs.getBoolean("battery_useGradient_$style", true)
            val bgGradEnd     = parseColorOr(0xFF0A0A0A.toInt(), prefs.getString("battery_gradientEndColor_$style", null))
            // The radius is clamped to 10..80 and is only used to pick a drawable when the
            // gradient is off.
            val cornerRadius  = getNumber(prefs.all["battery_widgettRadius_$style"], 28f).clamp(10f, 80f)
            val accentColor   = parseColorOr(0xFFFFD600.toInt(), prefs.getString("battery_accentColor_$style", null))
            val textColor     = parseColorOr(0xFFFFFFFF.toInt(), prefs.getString("battery_textColor_$style", null))
            val secondaryTextColor = parseColorOr(0xAAFFFFFF.toInt(), prefs.getString("battery_secondaryTextColor_$style", null))
            val lowBatColor   = parseColorOr(0xFFFF5252.toInt(), prefs.getString("battery_lowBatteryColor_$style", null))
            val mediumBatColor = parseColorOr(0xFFFFAB00.toInt(), prefs.getString("battery_mediumBatteryColor_$style", null))
            val highBatColor  = parseColorOr(0xFF00E676.toInt(), prefs.getString("battery_highBatteryColor_$style", null))
            
            // خطوط قابلة للتخصيص
            val percentSize   = getNumber(prefs.all["battery_percentageSize_$style"], 42f).clamp(24f, 64f)
            // Text sizes are in sp and are clamped to fixed ranges, so a stored 30 for the status
            // size becomes 22.
            val statusSize    = getNumber(prefs.all["battery_statusSize_$style"], 14f).clamp(10f, 22f)
            val detailSize    = getNumber(prefs.all["battery_detailSize_$style"], 12f).clamp(8f, 18f)
            // The font names are keys for FontRegistry.getTypeface and are resolved below.
            val percentFont   = prefs.getString("battery_mainFont_$style", "sample44") ?: "sample44"
            val statusFont    = prefs.getString("battery_secondaryFont_$style", "sample19") ?: "sample19"
            // The value "arabic" switches both the digits and the labels to Arabic. Any other
            // value keeps western digits and English labels.
            val numberFormat  = prefs.getString("battery_numberFormat_$style", "western") ?: "western"
            
            // خيارات العرض
            val showBolt      = prefs.getBoolean("battery_showBoltIcon_$style", true)
            val showTimeRemaining = prefs.getBoolean("battery_showTimeRemaining_$style", true)
            val showTemperature   = prefs.getBoolean("battery_showTemperature_$style", false)
            val showVoltage   = prefs.getBoolean("battery_showVoltage_$style", false)
            val showHealth    = prefs.getBoolean("battery_showHealth_$style", false)
            // When this is on, the battery level replaces the stored accent with one of the three
            // level colours.
            val dynamicColor  = prefs.getBoolean("battery_dynamicColor_$style", true)
            val showGlass     = prefs.getBoolean("battery_showGlassEffect_$style", true)

            val info  = readBatteryStatus(context)
            
            // تطبيق الألوان الديناميكية حسب مستوى البطارية
            val finalAccentColor = if (dynamicColor) {
                // The thresholds are inclusive: level 20 gives the low colour, 35 gives the medium
                // colour and 51 gives the high colour.
                when {
                    info.level <= 20 -> lowBatColor
                    info.level <= 50 -> mediumBatColor
                    else -> highBatColor
                }
            } else accentColor

            // ✅ تحميل خط الرقم الرئيسي
            val percentTf = FontRegistry.getTypeface(context, percentFont)

            // ✅ تحميل خط المذكرة (Caption)
            val statusTf = FontRegistry.getTypeface(context, statusFont)

            // Clipping the background view to its outline through RemoteViews is only done on API
            // 31 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                views.setBoolean(R.id.widget_background, "setClipToOutline", true)
            }

            // خلفية قابلة للتخصيص
            if (bgGradEnabled) {
                // Draws a 500×500 vertical gradient from the background colour at the top to the
                // end colour at the bottom. The ImageView scales it to fit.
                val bgSize = 500
                val bgBitmap = Bitmap.createBitmap(bgSize, bgSize, Bitmap.Config.ARGB_8888)
                val bgCanvas = Canvas(bgBitmap)
                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                bgPaint.shader = LinearGradient(0f, 0f, 0f, bgSize.toFloat(), bgColor, bgGradEnd, Shader.TileMode.CLAMP)
                bgCanvas.drawRect(0f, 0f, bgSize.toFloat(), bgSize.toFloat(), bgPaint)
                views.setImageViewBitmap(R.id.widget_background, bgBitmap)
            } else {
                // The radius picks the next drawable at or above it. For example, 28 gives the 45
                // variant and 78 gives the 100 variant. Because of the clamp, the 10 variant only
                // matches exactly 10.
                val bgResRes = if (cornerRadius <= 10f) R.drawable.bg_battery_widgett_rounded_10
                             else if (cornerRadius <= 25f) R.drawable.bg_battery_widgett_rounded_25
                             else if (cornerRadius <= 45f) R.drawable.bg_battery_widgett_rounded_45
                             else if (cornerRadius <= 75f) R.drawable.bg_battery_widgett_rounded_75
                             else R.drawable.bg_battery_widgett_rounded_100
                views.setImageViewResource(R.id.widget_background, bgResRes)
                // The colour filter tints the drawable with the background colour, taking the
                // place of the gradient's colours.
                views.setInt(R.id.widget_background, "setColorFilter", bgColor)
            }
            // The opacity applies to both background branches.
            views.setInt(R.id.widget_background, "setImageAlpha", (bgOpacity * 255).toInt())

            // ✅ Glass effect (إذا مفعل)
            if (showGlass) views.setInt(R.id.widget_glass_overlay,  "setImageAlpha", 40)
            else views.setInt(R.id.widget_glass_overlay,  "setImageAlpha", 0)

            // The content bitmap is a square of 300 dp in pixels, so a density of 2.75 gives
            // 825×825.
            val dm      = context.resources.displayMetrics
            val density = dm.density
            val sizePx  = (300 * density).toInt()

            val bitmap = createBatteryWidgetBitmap(context, sizePx, sizePx, info, finalAccentColor, textColor, secondaryTextColor, percentSize, statusSize, detailSize, percentTf, statusTf, numberFormat, showBolt, showTimeRemaining, showTemperature, showVoltage, showHealth)
            views.setImageViewBitmap(R.id.widget_content, bitmap)

            val tapIntent = Intent(context, BatteryWidgetProviderr::class.java).apply {
                action = "BATTERY_WIDGET_REFRESH"
            }
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent, and FLAG_IMMUTABLE
            // is required for PendingIntents on API 31 and later.
            val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // The request code appWidgetId * 200 gives each instance its own PendingIntent. The
            // broadcast action is picked up by onReceive above.
            views.setOnClickPendingIntent(android.R.id.background,
                PendingIntent.getBroadcast(context, appWidgetId * 200, tapIntent, piFlags))

            // This point is only reached if every step above succeeded.
            appWidgetManager.updateAppWidget(appWidgetId, views)

        } catch (e: Exception) {
            android.util.Log.e("BatteryWidget", "❌ Error: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Draws on a transparent ARGB bitmap. The optional bolt is centred in the upper area, and the
     * percentage and status sit left-aligned 28 dp in. The optional detail lines stack upward from
     * near the bottom edge.
     */
    private fun createBatteryWidgetBitmap(
        context: Context, width: Int, height: Int,
        info: BatteryInfo, accentColor: Int, textColor: Int, secondaryTextColor: Int,
        percentSize: Float, statusSize: Float, detailSize: Float,
        percentFont: Typeface?, captionFont: Typeface?, numberFormat: String,
        showBolt: Boolean, showTimeRemaining: Boolean, showTemperature: Boolean,
        showVoltage: Boolean, showHealth: Boolean
    ): Bitmap {
        val bitmap   = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas   = Canvas(bitmap)
        val density  = context.resources.displayMetrics.density

        // Bolt icon
        if (showBolt) {
            val boltPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = accentColor
                alpha = 180
                style = Paint.Style.FILL
            }
            // The bolt runs from the horizontal centre to the right, reaching up to 0.95 of the
            // width, and spans 18% to 83% of the height.
            val boltW = width * 0.45f
            val boltH = height * 0.65f
            val boltCx = width * 0.5f
            val boltTop = height * 0.18f
            val boltBot = boltTop + boltH
            val boltMidY = boltTop + boltH * 0.48f
            val boltLowY = boltTop + boltH * 0.42f
            val boltPath = Path().apply {
                moveTo(boltCx + boltW * 0.45f, boltTop)
                lineTo(boltCx, boltMidY)
                lineTo(boltCx + boltW * 0.35f, boltMidY)
                lineTo(boltCx + boltW * 0.15f, boltBot)
                lineTo(boltCx + boltW, boltLowY)
                lineTo(boltCx + boltW * 0.6f, boltLowY)
                close()
            }
            // The fill fades from alpha 220 at the top through 120 to 60 at the bottom. The
            // paint's alpha of 180 further scales these values.
            val gradient = android.graphics.LinearGradient(
                boltCx, boltTop, boltCx, boltBot,
                intArrayOf(
                    Color.argb(220, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.argb(120, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                    Color.argb(60, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor))
                ),
                floatArrayOf(0f, 0.5f, 1f),
                android.graphics.Shader.TileMode.CLAMP
            )
            boltPaint.shader = gradient
            canvas.drawPath(boltPath, boltPaint)

            // Glow effect
            val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The glow is a second, blurred pass over the same path with a 15 dp radius at
                // very low alpha.
                color = accentColor
                alpha = 30
                maskFilter = android.graphics.BlurMaskFilter(15 * density, android.graphics.BlurMaskFilter.Blur.NORMAL)
                style = Paint.Style.FILL
            }
            canvas.drawPath(boltPath, glowPaint)
        }

        // Battery level text
        val percentText = if (numberFormat == "arabic") "${info.level}٪".toArabicDigits() else "${info.level}%"
        // The size is converted from sp to pixels, so it follows the user's font scale.
        val percentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface  = percentFont
            textSize  = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, percentSize,
                context.resources.displayMetrics)
            color     = accentColor
            textAlign = Paint.Align.LEFT
            isFakeBoldText = true
        }
        // The baseline sits at 38% of the height. With density 2 the text starts 56 px from the
        // left.
        canvas.drawText(percentText, 28 * density, height * 0.38f, percentPaint)

        val chargingType = info.chargingType
        val health = info.health
        val voltage = info.voltage
        val temperature = info.temperature
        val timeRemaining = info.timeRemainingMs

        // In Arabic mode the plug type is still the English word from readBatteryStatus.
        val chargingStatus = if (info.isCharging) {
            if (numberFormat == "arabic") "يشحن ${chargingType}" else "Charging ${chargingType}"
        } else {
            if (numberFormat == "arabic") "غير متصل" else "Not Charging"
        }

        // Status text
        val statusPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface  = captionFont
            textSize  = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, statusSize,
                context.resources.displayMetrics)
            color     = secondaryTextColor
            textAlign = Paint.Align.LEFT
        }
        // The status line sits 26 dp below the percentage baseline.
        canvas.drawText(chargingStatus, 28 * density, height * 0.38f + 26 * density, statusPaint)

        // Additional info
        val infoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface  = captionFont
            textSize  = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, detailSize,
                context.resources.displayMetrics)
            color     = secondaryTextColor
            textAlign = Paint.Align.LEFT
        }
        
        // The detail lines are placed from the bottom up, starting 30 dp above the bottom edge.
        // Each shown block moves yPos up, so the time block is lowest and health ends up highest.
        var yPos = height - 30 * density
        val lineHeight = 20 * density

        // Time remaining
        if (showTimeRemaining && info.isCharging && timeRemaining > 0) {
            // The time value is drawn one line above its caption in the main text colour. The
            // block then moves up 2.5 lines, leaving a half-line gap.
            val timeLabel = formatTimeRemaining(timeRemaining, numberFormat)
            val timeRow = if (numberFormat == "arabic") "للشحن الكامل" else "for full charge"
            
            val valPaint = Paint(infoPaint).apply { color = textColor }
            canvas.drawText(timeLabel, 28 * density, yPos - lineHeight, valPaint)
            canvas.drawText(timeRow, 28 * density, yPos, infoPaint)
            yPos -= lineHeight * 2.5f
        }

        // Temperature
        if (showTemperature) {
            // Locale.US fixes the decimal point before the digits are mapped. The point itself
            // passes through unchanged, so 31.2 keeps its dot in Arabic mode.
            val tempText = if (numberFormat == "arabic") "${String.format(Locale.US, "%.1f", temperature).toArabicDigits()}°" else "${String.format(Locale.US, "%.1f", temperature)}°C"
            val tempLabel = if (numberFormat == "arabic") "الحرارة" else "Temperature"
            canvas.drawText("$tempText  $tempLabel", 28 * density, yPos, infoPaint)
            yPos -= lineHeight
        }

        // Voltage
        if (showVoltage) {
            // The voltage is formatted to one decimal place, so 4.213 shows as 4.2.
            val voltText = if (numberFormat == "arabic") "${String.format(Locale.US, "%.1f", voltage).toArabicDigits()} فولت" else "${String.format(Locale.US, "%.1f", voltage)}V"
            canvas.drawText(voltText, 28 * density, yPos, infoPaint)
            yPos -= lineHeight
        }

        // Health
        if (showHealth) {
            // Health is the last line, so yPos is not moved afterwards.
            val healthLabel = if (numberFormat == "arabic") "الصحة: $health" else "Health: $health"
            canvas.drawText(healthLabel, 28 * density, yPos, infoPaint)
        }

        return bitmap
    }

    /**
     * Converts milliseconds to whole minutes, dropping any remainder. For example, 5,400,000 ms
     * gives "1:30" and 2,700,000 ms gives "45 min". Arabic mode maps the digits through
     * BatteryInfo.toArabicDigits and uses an Arabic minute suffix.
     */
    private fun formatTimeRemaining(timeMs: Long, numberFormat: String): String {
        if (timeMs <= 0) return ""
        val minutes = timeMs / 1000 / 60
        val hours = minutes / 60
        val mins = minutes % 60
        return if (numberFormat == "arabic") {
            if (hours > 0) "${BatteryInfo.toArabicDigits(hours.toString())}:${BatteryInfo.toArabicDigits(String.format(Locale.US, "%02d", mins))}" else "${BatteryInfo.toArabicDigits(mins.toString())} د"
        } else {
            if (hours > 0) "$hours:${String.format(Locale.US, "%02d", mins)}" else "$mins min"
        }
    }

    // Replaces western digits with Arabic-Indic digits
    private fun String.toArabicDigits(): String {
        val digits = mapOf(
            '0' to '\u0660',
            '1' to '\u0661',
            '2' to '\u0662',
            '3' to '\u0663',
            '4' to '\u0664',
            '5' to '\u0665',
            '6' to '\u0666',
            '7' to '\u0667',
            '8' to '\u0668',
            '9' to '\u0669'
        )
        // Maps each character separately. Characters other than '0'..'9', such as '%' or '.', are
        // kept as they are.
        return map { digits[it] ?: it }.joinToString("")
    }

    /**
     * Preference values can come back as different numeric types or as strings. Each type is
     * turned into a Float: Long 40 gives 40f, and a string that cannot be parsed gives the
     * default.
     */
    private fun getNumber(value: Any?, default: Float): Float = when (value) {
        // Large Long values hold the raw bits of a double
        is Long -> if (value > Int.MAX_VALUE || value < Int.MIN_VALUE) Double.fromBits(value).toFloat() else value.toFloat()
        is Double -> value.toFloat()
        is Float -> value
        is Int -> value.toFloat()
        is String -> value.toFloatOrNull() ?: default
        else -> default
    }

    /**
     * Reads the string as AARRGGBB hex with no leading '#', and toInt keeps the 32 bits as an ARGB
     * int. "80FFFFFF" becomes a half-transparent white. A '#' or any non-hex text throws, and the
     * default is returned.
     */
    private fun parseColorOr(default: Int, hex: String?) = try { hex?.toLong(16)?.toInt() ?: default } catch (_: Exception) { default }
    /**
     * Both bounds are inclusive.
     */
    private fun Float.clamp(min: Float, max: Float): Float = coerceIn(min, max)
}
