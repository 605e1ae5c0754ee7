/*
 * Reads the weather values stored in the shared HomeWidgetPreferences file, maps WMO codes to
 * drawable names and Arabic text, and paints text, backgrounds and the whole current-weather card
 * into ARGB_8888 bitmaps for the widgets. The fetch starters read the saved location and unit from
 * the same preferences and hand them, with the preferences, to a new background thread. The update
 * functions look up every placed widget of one provider and run its redraw on the main thread
 * through forEachWidget, so they may be called from any thread.
 */
package app.widget.render

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import app.calendar.WidgetUtils
import com.bravovel.widget.R
import com.bravovel.widget.WeatherClockWidgetProvider
import com.bravovel.widget.WeatherForecastWidgetProvider
import com.bravovel.widget.WeatherWidgetProvider
import com.bravovel.widget.WeekdayWeatherWidgetProvider
import java.util.Calendar
import kotlin.math.ceil
import kotlin.math.max

/**
 * Drawing, settings and fetch helpers of the weather widgets: reads the values the forecast
 * fetch saved in "HomeWidgetPreferences", turns weather codes into icon names and Arabic text,
 * draws the text and card bitmaps, starts the fetches on a background thread and redraws every
 * placed weather widget.
 */
object WeatherWidgetRenderer {
    /**
     * WidgetBitmaps.hijriDate and getWidgetPreferences open this same file name, so values read
     * here and there come from one store.
     */
    private const val PREFS = "HomeWidgetPreferences"
    /**
     * Request code of the clock-fetch PendingIntent; it is part of the PendingIntent's identity,
     * so a cancel only matches an alarm made with this same code and an equal intent.
     */
    private const val CLOCK_FETCH_REQUEST = 20001
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, the delay of each one-shot clock-fetch alarm.
     */
    private const val CLOCK_FETCH_INTERVAL_MS = 30 * 60 * 1000L

    // ---- settings ----

    fun getPrefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * These five float readers behave the same: each forwards its value and default unchanged to
     * WidgetUtils.toFloat.
     */
    fun asFloat(value: Any?, def: Float): Float = WidgetUtils.toFloat(value, def)
    fun parseFloatPref(value: Any?, def: Float): Float = WidgetUtils.toFloat(value, def)
    fun parseFloatPrefAlt(value: Any?, def: Float): Float = WidgetUtils.toFloat(value, def)
    fun toFloatFromPref(value: Any?, def: Float): Float = WidgetUtils.toFloat(value, def)
    fun toFloatFromPrefAlt(value: Any?, def: Float): Float = WidgetUtils.toFloat(value, def)

    /**
     * The four colour readers behave the same; note that the default comes first and the hex text
     * second, the reverse of the float readers' order.
     */
    fun parseColor(def: Int, hex: String?): Int = WidgetUtils.parseHexOrDefault(def, hex)
    fun parseHexIntDay(def: Int, hex: String?): Int = WidgetUtils.parseHexOrDefault(def, hex)
    fun parseHexIntForecast(def: Int, hex: String?): Int = WidgetUtils.parseHexOrDefault(def, hex)
    fun parseHexIntWeather(def: Int, hex: String?): Int = WidgetUtils.parseHexOrDefault(def, hex)

    fun toArabicDigits(text: String): String = WidgetUtils.toArabicDigits(text)

    /** Saved coordinates ("weather_lat", "weather_lon"); unset (0) falls back to Riyadh as the 3-day fetch does. */
    internal fun savedLocation(prefs: SharedPreferences): Pair<Float, Float> {
        // Reading through prefs.all avoids a typed getter, which would throw ClassCastException if
        // the key held another type; a missing key becomes the 0 default.
        val lat = WidgetUtils.toFloat(prefs.all["weather_lat"], 0f)
        val lon = WidgetUtils.toFloat(prefs.all["weather_lon"], 0f)
        // Only both coordinates being exactly 0 triggers the fallback; a location with just one
        // coordinate at 0 is kept.
        return if (lat == 0f && lon == 0f) 24.69f to 46.72f else lat to lon
    }

    // ---- weather codes (WMO) ----

    fun weatherIconName(code: Int): String = when (code) {
        0 -> "weather_sunny"
        1 -> "weather_mostly_sunny"
        2 -> "weather_partly_cloudy"
        3 -> "weather_cloudy"
        45, 48 -> "weather_foggy"
        51, 53, 55, 56, 57 -> "weather_drizzle"
        61, 63, 65, 66, 67 -> "weather_rainy"
        71, 73, 75 -> "weather_snowy"
        77 -> "weather_hail"
        80, 81, 82 -> "weather_showers"
        85, 86 -> "weather_snow_showers"
        95 -> "weather_thunderstorm"
        96, 99 -> "weather_hail_storm"
        else -> "weather_sunny"
    }

    /**
     * Unlike weatherIconName, an unknown code gets its own "unknown" text rather than the
     * clear-sky one.
     */
    fun weatherDescriptionArabic(code: Int): String = when (code) {
        0 -> "صافٍ"
        1 -> "صافٍ غالباً"
        2 -> "غائم جزئياً"
        3 -> "غائم"
        45, 48 -> "ضباب"
        51, 53, 55 -> "رذاذ"
        56, 57 -> "رذاذ متجمد"
        61, 63, 65 -> "أمطار"
        66, 67 -> "أمطار متجمدة"
        71, 73, 75 -> "ثلوج"
        77 -> "حبيبات ثلجية"
        80, 81, 82 -> "زخات مطر"
        85, 86 -> "زخات ثلج"
        95 -> "عاصفة رعدية"
        96, 99 -> "عاصفة رعدية مع برد"
        else -> "غير معروف"
    }

    /** Today's weekday text image (Calendar.DAY_OF_WEEK). */
    fun getWeekdayIconResId(): Int = when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
        // DAY_OF_WEEK counts SUNDAY = 1 to SATURDAY = 7; Sunday is the only day left to the else
        // branch.
        Calendar.SATURDAY -> R.drawable.ic_sat_text
        Calendar.MONDAY -> R.drawable.ic_mon_text
        Calendar.TUESDAY -> R.drawable.ic_tue_text
        Calendar.WEDNESDAY -> R.drawable.ic_wed_text
        Calendar.THURSDAY -> R.drawable.ic_thu_text
        Calendar.FRIDAY -> R.drawable.ic_fri_text
        else -> R.drawable.ic_sun_text
    }

    // ---- text bitmaps ----

    /** Draws one line of text on a transparent bitmap just large enough for it. */
    internal fun drawText(context: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?, bold: Boolean, align: Paint.Align = Paint.Align.CENTER): Bitmap {
        // The sp size is turned into pixels with the current display metrics, so the bitmap grows
        // with the device's font-scale setting.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, context.resources.displayMetrics)
            this.typeface = typeface ?: Typeface.DEFAULT
            isFakeBoldText = bold
            textAlign = align
        }
        // Padding is 20% of the pixel text size plus 2 px; e.g. 48 px text gives pad 11, added on
        // both sides horizontally and once vertically.
        val pad = (paint.textSize * 0.2f).toInt() + 2
        // max(1, …) keeps an empty string from asking createBitmap for a zero width, which it
        // rejects.
        val w = max(1, ceil(paint.measureText(text)).toInt() + pad * 2)
        val h = max(1, ceil(paint.descent() - paint.ascent()).toInt() + pad)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The x anchor must match textAlign: LEFT starts at the left pad, RIGHT ends at w - pad,
        // CENTER sits at the middle.
        val x = when (align) { Paint.Align.LEFT -> pad.toFloat(); Paint.Align.RIGHT -> (w - pad).toFloat(); else -> w / 2f }
        // Ascent is negative, so h/2 - (descent + ascent)/2 centres the glyph box; e.g. ascent
        // -40, descent 10, h 61 gives baseline 30.5 + 15 = 45.5.
        Canvas(bitmap).drawText(text, x, h / 2f - (paint.descent() + paint.ascent()) / 2f, paint)
        return bitmap
    }

    fun createTextBitmap(context: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?, bold: Boolean): Bitmap =
        drawText(context, text, color, sizeSp, typeface, bold)

    /** Centred text; longer than [maxChars] characters is cut with an ellipsis. */
    fun createCenteredTextBitmap(context: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?, maxChars: Int): Bitmap {
        // maxChars of 1 or less turns cutting off; otherwise the shown length equals maxChars,
        // e.g. a 10-character name with maxChars 6 keeps 5 characters and the ellipsis.
        val shown = if (maxChars > 1 && text.length > maxChars) text.take(maxChars - 1) + "…" else text
        return drawText(context, shown, color, sizeSp, typeface, false)
    }

    fun createAlignedTextBitmap(context: Context, text: String, color: Int, sizeSp: Float, typeface: Typeface?, bold: Boolean, align: Paint.Align): Bitmap =
        drawText(context, text, color, sizeSp, typeface, bold, align)

    /**
     * The argument order differs from createTextBitmap (size first, text last), so callers must
     * match this signature.
     */
    fun createLabelBitmap(textSize: Float, color: Int, context: Context, typeface: Typeface?, text: String): Bitmap =
        drawText(context, text, color, textSize, typeface, false)

    // ---- backgrounds ----

    private fun withAlpha(color: Int, alpha: Int) = Color.argb(alpha.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))

    /** Vertical gradient from [startColor] to [endColor] at [alpha] (0..1), sized for the ImageView to scale. */
    fun createGradientBitmap(alpha: Float, startColor: Int, endColor: Int): Bitmap {
        // Always 600 × 300 px whatever the widget size; the view stretches it.
        val w = 600; val h = 300
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The 0..1 alpha becomes 0..255 by truncation, e.g. 0.5 gives 127; withAlpha clamps
        // anything outside 0..255.
        val a = (alpha * 255).toInt()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, 0f, h.toFloat(), withAlpha(startColor, a), withAlpha(endColor, a), Shader.TileMode.CLAMP)
        }
        Canvas(bitmap).drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        return bitmap
    }

    /** Rounded background: a gradient when [gradient] is on, else [startColor] alone, at [alpha] (0..1). */
    fun createRoundedGradientBitmap(startColor: Int, endColor: Int, alpha: Float, cornerDp: Float, gradient: Boolean, w: Int, h: Int): Bitmap {
        // max(1, …) keeps createBitmap from failing on a zero or negative size.
        val bitmap = Bitmap.createBitmap(max(1, w), max(1, h), Bitmap.Config.ARGB_8888)
        val a = (alpha * 255).toInt()
        // Radius is dp times the system density, capped at half the shorter side; e.g. 16 dp at
        // density 3 on 300 × 120 gives 48, under the 60 cap.
        val radius = (cornerDp * Resources.getSystem().displayMetrics.density).coerceIn(0f, minOf(w, h) / 2f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The gradient runs diagonally from top-left to bottom-right, unlike the vertical one of
        // createGradientBitmap.
        if (gradient) paint.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), withAlpha(startColor, a), withAlpha(endColor, a), Shader.TileMode.CLAMP)
        else paint.color = withAlpha(startColor, a)
        Canvas(bitmap).drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), radius, radius, paint)
        return bitmap
    }

    /**
     * Rounded gradient background with the named decoration drawable laid over it at
     * [decorOpacity]; the view's image alpha gives the overall opacity.
     */
    fun createRoundedImageBitmap(context: Context, startColor: Int, endColor: Int, radiusDp: Float, showDecor: Boolean, decorOpacity: Float, w: Int, h: Int, decorImage: String?): Bitmap {
        val bitmap = Bitmap.createBitmap(max(1, w), max(1, h), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Density comes from the context's resources here, and the radius has the same
        // half-of-shorter-side cap.
        val radius = (radiusDp * context.resources.displayMetrics.density).coerceIn(0f, minOf(w, h) / 2f)
        val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), startColor, endColor, Shader.TileMode.CLAMP)
        }
        canvas.drawRoundRect(rect, radius, radius, paint)
        if (showDecor && !decorImage.isNullOrEmpty()) {
            // The decoration is found by resource name; 0 means no such drawable, and then the
            // bare gradient is returned.
            val resId = context.resources.getIdentifier(decorImage, "drawable", context.packageName)
            val decor = if (resId != 0) try { context.getDrawable(resId) } catch (_: Exception) { null } else null
            if (decor != null) {
                decor.setBounds(0, 0, w, h)
                // Drawable alpha is 0..255; the opacity is clamped to 0..1 first, e.g. 0.3 gives
                // 76.
                decor.alpha = (decorOpacity.coerceIn(0f, 1f) * 255).toInt()
                // save, clipPath and restore keep the decoration inside the rounded shape so its
                // corners do not show past the background, and restore removes the clip again.
                canvas.save()
                canvas.clipPath(Path().apply { addRoundRect(rect, radius, radius, Path.Direction.CW) })
                decor.draw(canvas)
                canvas.restore()
            }
        }
        return bitmap
    }

    // ---- the current-weather card of WeatherWidgetProvider ----

    /** Draws the whole weather card (1200 px wide, [height] tall) from the saved readings. */
    fun drawWeatherCard(
        context: Context, height: Int, typeface: Typeface?,
        cityName: String, temp: Float, feelsLike: Float, weatherCode: Int, windSpeedKmh: Float,
        humidity: Int, tempMax: Float, tempMin: Float, dailyForecast: List<Triple<Int, Float, Float>>,
        isCelsius: Boolean, showFeelsLike: Boolean, showWind: Boolean, showHumidity: Boolean,
        showForecast: Boolean, showTime: Boolean, bgColor: Int, bgAlpha: Int, textPrimary: Int,
        textSecondary: Int, accentColor: Int, cardColor: Int, cardAlpha: Int,
        cornerRadiusDp: Float, cardCornerRadiusDp: Float, updatedAt: String, isPlaceholder: Boolean
    ): Bitmap {
        // The width is fixed at 1200 px and the layout below scales with the height, so the view
        // scales the card as a whole.
        val w = 1200
        val h = max(1, height)
        val s = 3f // card units per dp
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = withAlpha(bgColor, bgAlpha) }
        // Corner radii are dp times 3; e.g. 16 dp gives 48 px, capped at half the height.
        val bgRadius = (cornerRadiusDp * s).coerceIn(0f, h / 2f)
        canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), bgRadius, bgRadius, fill)

        fun text(size: Float, color: Int, bold: Boolean = false, align: Paint.Align = Paint.Align.LEFT) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size; this.color = color; this.typeface = typeface ?: Typeface.DEFAULT; isFakeBoldText = bold; textAlign = align
        }
        val unit = if (isCelsius) "°C" else "°F"
        val pad = 48f
        // The strip only appears with at least one day, which also keeps the column width below
        // from dividing by zero.
        val forecastShown = showForecast && dailyForecast.isNotEmpty()
        // With a forecast, the top 55% holds the current conditions and the rest the day columns;
        // e.g. h 600 gives topH 330.
        val topH = if (forecastShown) h * 0.55f else h.toFloat()

        // Three columns: city and temperature on the right (Arabic reads right to left), the
        // description, high/low and details in the middle, the icon on the left.
        val u = (topH - pad) / 10f
        // u splits the top area below the padding into ten units; e.g. topH 330 gives u = (330 -
        // 48) / 10 = 28.2, so the city line is about 39 px tall.
        canvas.drawText(cityName, w - pad, pad + 1.4f * u, text(1.4f * u, textPrimary, true, Paint.Align.RIGHT))
        // The placeholder shows dashes instead of a number; toInt truncates toward zero, so -0.5
        // shows as 0.
        val tempText = if (isPlaceholder) "--$unit" else "${temp.toInt()}$unit"
        canvas.drawText(tempText, w - pad, topH - 0.6f * pad, text(4f * u, textPrimary, true, Paint.Align.RIGHT))
        val mid = w * 0.5f
        val desc = if (isPlaceholder) "اضغط للتحديث" else weatherDescriptionArabic(weatherCode)
        canvas.drawText(desc, mid, pad + 1.2f * u, text(1.2f * u, accentColor, false, Paint.Align.CENTER))
        if (!isPlaceholder) canvas.drawText("${tempMax.toInt()}° / ${tempMin.toInt()}°", mid, pad + 2.6f * u, text(u, textSecondary, false, Paint.Align.CENTER))
        // The icon square is the smaller of a quarter of the width and the top area less both
        // pads, placed at the top-left corner.
        drawIcon(context, canvas, weatherIconName(weatherCode), pad, pad, minOf(w * 0.25f, topH - 2 * pad))

        // Details card under the description: feels like, wind and humidity, as many as fit.
        val details = buildList {
            // Lines are added in a fixed order, and the take drops from the end what does not fit
            // in 1.3u steps below the description; e.g. topH 330, u 28.2: (330 - 48 - 95.9) / 36.7
            // = 5.07, so all three fit.
            if (showFeelsLike) add("الإحساس ${feelsLike.toInt()}°")
            if (showWind) add("الرياح ${windSpeedKmh.toInt()} كم/س")
            if (showHumidity) add("الرطوبة $humidity%")
        }.let { lines -> lines.take(((topH - pad - 3.4f * u) / (1.3f * u)).toInt().coerceIn(0, lines.size)) }
        if (details.isNotEmpty() && !isPlaceholder) {
            // The card is 28% of the width centred on mid; its height grows by 1.3u per line plus
            // a 0.4u margin.
            val cardRect = RectF(mid - w * 0.14f, pad + 3.1f * u, mid + w * 0.14f, pad + 3.1f * u + 1.3f * u * details.size + 0.4f * u)
            val cr = (cardCornerRadiusDp * s).coerceAtMost(cardRect.height() / 2f)
            canvas.drawRoundRect(cardRect, cr, cr, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = withAlpha(cardColor, cardAlpha) })
            details.forEachIndexed { i, line ->
                canvas.drawText(line, mid, cardRect.top + 1.3f * u * (i + 1) - 0.15f * u, text(0.95f * u, textSecondary, false, Paint.Align.CENTER))
            }
        }

        // Forecast columns, today first, from right to left.
        if (forecastShown) {
            val days = arrayOf("الأحد", "الإثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت")
            // DAY_OF_WEEK is 1-based from Sunday, so subtracting 1 gives an index into days, whose
            // first name is Sunday's.
            val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
            // The columns share the width inside the pads in float math; e.g. 7 days gives (1200 -
            // 96) / 7 ≈ 157.7 px.
            val colW = (w - 2 * pad) / dailyForecast.size
            val cellTop = topH
            val cellH = h - cellTop - pad
            // Column i counts from the right, so i = 0 is the rightmost; a 10 px inset on each
            // side leaves 20 px between cells.
            dailyForecast.forEachIndexed { i, (code, maxT, minT) ->
                val rect = RectF(w - pad - (i + 1) * colW + 10f, cellTop, w - pad - i * colW - 10f, cellTop + cellH)
                val cr = (cardCornerRadiusDp * s).coerceAtMost(minOf(rect.width(), rect.height()) / 2f)
                canvas.drawRoundRect(rect, cr, cr, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = withAlpha(cardColor, cardAlpha) })
                // (today + i) % 7 wraps past Saturday; e.g. Friday (index 5) with i = 2 gives
                // index 0, Sunday.
                val name = if (i == 0) "اليوم" else days[(today + i) % 7]
                canvas.drawText(name, rect.centerX(), rect.top + cellH * 0.2f, text(cellH * 0.14f, if (i == 0) accentColor else textPrimary, i == 0, Paint.Align.CENTER))
                val iconSize = minOf(rect.width() * 0.6f, cellH * 0.4f)
                drawIcon(context, canvas, weatherIconName(code), rect.centerX() - iconSize / 2, rect.top + cellH * 0.27f, iconSize)
                canvas.drawText("${maxT.toInt()}° / ${minT.toInt()}°", rect.centerX(), rect.bottom - cellH * 0.08f, text(cellH * 0.13f, textSecondary, false, Paint.Align.CENTER))
            }
        }

        // The timestamp uses a fixed 30 px font at the bottom-left, 16 px above the edge, and does
        // not scale with the card.
        if (showTime && updatedAt.isNotEmpty()) canvas.drawText("آخر تحديث $updatedAt", pad, h - 16f, text(30f, textSecondary))
        return bitmap
    }

    /** Draws the named drawable into a square at (x, y); a missing drawable draws nothing. */
    internal fun drawIcon(context: Context, canvas: Canvas, name: String, x: Float, y: Float, size: Float) {
        // A non-positive size, e.g. when topH - 2 × pad goes negative on a very short card, draws
        // nothing.
        if (size <= 0f) return
        val resId = context.resources.getIdentifier(name, "drawable", context.packageName)
        if (resId == 0) return
        // Failures of getDrawable are caught, so a bad resource leaves an empty space instead of
        // failing the whole bitmap.
        val d = try { context.getDrawable(resId) } catch (_: Exception) { null } ?: return
        // Bounds are truncated to whole pixels.
        d.setBounds(x.toInt(), y.toInt(), (x + size).toInt(), (y + size).toInt())
        d.draw(canvas)
    }

    // ---- fetches ----

    /** 3-day fetch in the unit WeatherWidgetProvider shows ("weather_celsius"); writes the weather_* keys. */
    fun startWeatherFetch(context: Context) {
        // The worker keeps the application context rather than the caller's component context.
        val ctx = context.applicationContext ?: context
        val prefs = getPrefs(ctx)
        val (lat, lon) = savedLocation(prefs)
        // The unit follows "weather_celsius" and is Celsius when the key is unset.
        val units = if (prefs.getBoolean("weather_celsius", true)) "celsius" else "fahrenheit"
        // The worker gets the coordinates, the unit and the preferences it writes its results to.
        Thread(WeatherFetchWorker(lat, lon, units, ctx, prefs), "weather-fetch").start()
    }

    /** 7-day fetch that fills the forecast (weatherF_*), weekly and clock keys. */
    fun startForecastFetch(context: Context) = WeatherWidgetHelper.fetchWeather(context)

    /** 3-day fetch of the weather clock (weatherClock_* keys). */
    fun startClockFetch(context: Context) {
        val ctx = context.applicationContext ?: context
        val prefs = getPrefs(ctx)
        val (lat, lon) = savedLocation(prefs)
        // Unlike startWeatherFetch, no unit is passed to this task.
        Thread(WeatherFetchTask(lat, lon, ctx, prefs), "weather-clock-fetch").start()
    }

    /** Sets the next "WEATHER_CLOCK_FETCH" alarm; WeatherClockWidgetProvider.onDisabled cancels the same PendingIntent. */
    fun scheduleNextClockFetch(context: Context) {
        // The action is what the receiver checks for this alarm; a cancel needs an equal intent
        // (same component and action) as well as the request code.
        val intent = Intent(context, WeatherClockWidgetProvider::class.java).apply { action = "WEATHER_CLOCK_FETCH" }
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 (S) on; older releases get
        // FLAG_UPDATE_CURRENT alone.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        val pending = PendingIntent.getBroadcast(context, CLOCK_FETCH_REQUEST, intent, flags)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // set() with RTC is a single, inexact alarm that does not wake the device; with the same
        // request code and intent it replaces any pending one, and it fires only once.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + CLOCK_FETCH_INTERVAL_MS, pending)
    }

    // ---- redraws ----

    /** Runs [block] for each placed widget of [provider], on the main thread. */
    internal fun forEachWidget(context: Context, provider: Class<*>, block: (Int, AppWidgetManager) -> Unit) {
        // Both the manager lookup and every widget redraw run inside the Runnable, so they happen
        // on the main thread.
        val run = Runnable {
            val manager = AppWidgetManager.getInstance(context)
            app.log.WidgetHelpers.getWidgetIds(context, provider, manager).forEach { block(it, manager) }
        }
        // When already on the main looper the work runs inline; otherwise it is posted, and the
        // call returns before the redraw happens.
        if (Looper.myLooper() == Looper.getMainLooper()) run.run() else Handler(Looper.getMainLooper()).post(run)
    }

    fun updateWeatherWidgets(context: Context) =
        forEachWidget(context, WeatherWidgetProvider::class.java) { id, m -> WeatherWidgetProvider.renderWidget(id, m, context) }

    fun updateForecastWidgets(context: Context) =
        forEachWidget(context, WeatherForecastWidgetProvider::class.java) { id, m -> WeatherForecastWidgetProvider.renderWidget(id, m, context) }

    fun updateClockWidgets(context: Context) {
        // updateWidget is an instance method here, so one provider instance is made and shared by
        // every widget id.
        val provider = WeatherClockWidgetProvider()
        forEachWidget(context, WeatherClockWidgetProvider::class.java) { id, m -> provider.updateWidget(id, m, context) }
    }

    /**
     * Alias of updateClockWidgets.
     */
    fun updateWeatherClockWidgets(context: Context) = updateClockWidgets(context)

    fun updateWeekdayWidgets(context: Context) =
        forEachWidget(context, WeekdayWeatherWidgetProvider::class.java) { id, m -> WeekdayWeatherWidgetProvider.updateWidget(id, m, context) }
}
