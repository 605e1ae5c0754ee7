package app.widget.render

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.widget.RemoteViews
import app.calendar.WidgetUtils
import com.bravovel.widget.PrayerCircleWidgetProvider
import com.bravovel.widget.PrayerWidgetAltProvider
import java.util.Calendar

// Prayer-time helpers of the prayer widgets: the next-prayer search over the times that
// PrayerUpdateWorker saves ("HH:mm", in HomeWidgetPreferences), countdowns, progress between two
// prayers, Hijri and Gregorian date lines, and the bitmaps the prayer providers draw.

/** Prayer keys in the order of the day, sunrise included (index i draws drawable "salah<i + 1>", fajr "salah1"). */
internal val PRAYER_KEYS_WITH_SUNRISE = listOf("fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha")

/** The five prayers without sunrise. */
internal val PRAYER_KEYS_FIVE = listOf("fajr", "dhuhr", "asr", "maghrib", "isha")

/** Arabic names, indexed like [PRAYER_KEYS_WITH_SUNRISE]. */
internal val PRAYER_NAMES_AR_WITH_SUNRISE = listOf("الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء")

/** Arabic Hijri month names, Muharram first (shared with the date widgets). */
internal val HIJRI_MONTHS_AR: List<String> get() = app.calendar.DateFormatter.hijriMonthNames

/** Arabic Gregorian month names, January first. */
internal val GREGORIAN_MONTHS_AR: List<String> get() = app.calendar.DateFormatter.gregMonthNames

/** Arabic day names indexed by Calendar.DAY_OF_WEEK - 1 (Sunday first). */
internal val DAY_NAMES_AR: List<String> get() = app.calendar.DateFormatter.dayNames

/** Arabic name of a prayer key ("fajr" gives "الفجر"); an unknown key is returned as is. */
internal fun prayerNameAr(key: String): String =
    PRAYER_KEYS_WITH_SUNRISE.indexOf(key.lowercase()).let { if (it >= 0) PRAYER_NAMES_AR_WITH_SUNRISE[it] else key }

/**
 * Minutes since midnight of a saved time such as "05:12" (also "5:12" or "05:12 (EET)"), or null
 * for "--:--", null or anything else that is not a time of day.
 */
internal fun prayerMinutesOf(raw: String?): Int? {
    if (raw == null) return null
    val m = Regex("""(\d{1,2}):(\d{2})""").find(raw) ?: return null
    val h = m.groupValues[1].toInt()
    val min = m.groupValues[2].toInt()
    if (h !in 0..23 || min !in 0..59) return null
    return h * 60 + min
}

/** Current minutes since midnight, from the default time zone. */
internal fun nowMinutesOfDay(): Int {
    val c = Calendar.getInstance()
    return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
}

/**
 * Index of the next prayer in [times]: the first one later than [nowMin]. After the last one of
 * the day it wraps to the first valid time (tomorrow's fajr). Unreadable times are skipped; with
 * none readable the answer is 0.
 */
internal fun nextPrayerIndexOf(times: List<String?>, nowMin: Int = nowMinutesOfDay()): Int {
    var firstValid = -1
    for ((i, t) in times.withIndex()) {
        val m = prayerMinutesOf(t) ?: continue
        if (firstValid < 0) firstValid = i
        if (m > nowMin) return i
    }
    return if (firstValid >= 0) firstValid else 0
}

/**
 * Index of the current prayer in [times]: the last one at or before [nowMin]. Before the first
 * one of the day it is the last valid time (yesterday's isha). With none readable it is the last
 * index.
 */
internal fun currentPrayerIndexOf(times: List<String?>, nowMin: Int = nowMinutesOfDay()): Int {
    var lastValid = -1
    var current = -1
    for ((i, t) in times.withIndex()) {
        val m = prayerMinutesOf(t) ?: continue
        lastValid = i
        if (m <= nowMin) current = i
    }
    return when {
        current >= 0 -> current
        lastValid >= 0 -> lastValid
        else -> times.lastIndex.coerceAtLeast(0)
    }
}

/** Minutes from [nowMin] until [raw], crossing midnight when it has passed today; 0 if unreadable. */
internal fun minutesUntil(raw: String?, nowMin: Int = nowMinutesOfDay()): Int {
    val t = prayerMinutesOf(raw) ?: return 0
    var diff = t - nowMin
    if (diff <= 0) diff += 1440
    return diff
}

/** Minutes from [fromMin] forward to [toMin], crossing midnight; a full day when equal. */
internal fun minutesForward(fromMin: Int, toMin: Int): Int {
    val d = ((toMin - fromMin) % 1440 + 1440) % 1440
    return if (d == 0) 1440 else d
}

/**
 * Share (0..1) of the interval from the prayer [prevRaw] to the prayer [nextRaw] that has passed,
 * both read as "HH:mm" and crossing midnight when needed; 0 when either is unreadable.
 */
internal fun progressBetween(prevRaw: String?, nextRaw: String?, nowMin: Int = nowMinutesOfDay()): Float {
    val p = prayerMinutesOf(prevRaw) ?: return 0f
    val n = prayerMinutesOf(nextRaw) ?: return 0f
    val total = minutesForward(p, n)
    val elapsed = ((nowMin - p) % 1440 + 1440) % 1440
    return (elapsed.toFloat() / total).coerceIn(0f, 1f)
}

/** "HH:mm" in 12-hour form "hh:mm ص" or "hh:mm م" (00:30 gives 12:30 ص, 15:05 gives 03:05 م); unreadable text is returned as is. */
internal fun to12HourText(raw: String): String {
    val m = prayerMinutesOf(raw) ?: return raw
    var h = m / 60
    if (h == 0) h = 12 else if (h > 12) h -= 12
    return String.format(java.util.Locale.US, "%02d:%02d %s", h, m % 60, if (m < 720) "ص" else "م")
}

/** [text] with its Western digits as Arabic-Indic digits when [numberFormat] is "arabic". */
internal fun localizedDigits(text: String, numberFormat: String?): String =
    if (numberFormat == "arabic") WidgetUtils.toArabicDigits(text) else text

/** A remaining time in minutes as Arabic text after [prefix], e.g. 80 gives "بعد 1س 20د" and 5 gives "بعد 5د". */
internal fun remainingTextOf(minutes: Int, numberFormat: String?, prefix: String = "بعد"): String {
    val h = minutes / 60
    val m = minutes % 60
    val text = if (h > 0) "$prefix ${h}س ${m}د" else "$prefix ${m}د"
    return localizedDigits(text, numberFormat)
}

/** Hijri date line such as "25 جمادى الآخرة 1448 هـ" for today moved by [offset] days, digits as [numberFormat] asks. */
internal fun hijriDateLine(offset: Int, numberFormat: String?): String {
    val date = app.calendar.DateFormatter.currentDate(offset)
    return localizedDigits("${date.hijriDay} ${HIJRI_MONTHS_AR[date.hijriMonthIndex]} ${date.hijriYear} هـ", numberFormat)
}

/** Gregorian date line such as "16 ديسمبر" (no weekday: the bar draws it on its own line), digits as [numberFormat] asks. */
internal fun gregorianDateLine(numberFormat: String?): String {
    val c = Calendar.getInstance()
    val text = "${c.get(Calendar.DAY_OF_MONTH)} ${GREGORIAN_MONTHS_AR[c.get(Calendar.MONTH)]}"
    return localizedDigits(text, numberFormat)
}

/** A stored number (Float, Double, Int, Long or numeric String) as Float, else [default]. */
internal fun floatSetting(value: Any?, default: Float): Float = WidgetUtils.toFloat(value, default)

/** A stored colour in hex ("FF1C1C1E") as Int, else [default]. */
internal fun colorSetting(default: Int, hex: String?): Int = WidgetUtils.parseHexOrDefault(default, hex)

/** [text] drawn in one line at [sizeDp] (scaled by density) in [color], on a bitmap just its size. */
internal fun textBitmap(context: Context, text: String, sizeDp: Float, color: Int, typeface: Typeface?): Bitmap {
    val density = context.resources.displayMetrics.density
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textSize = (sizeDp * density).coerceAtLeast(1f)
        this.typeface = typeface ?: Typeface.DEFAULT
    }
    val w = paint.measureText(text).toInt().coerceAtLeast(1) + 4
    val fm = paint.fontMetrics
    val h = (fm.descent - fm.ascent).toInt().coerceAtLeast(1) + 4
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    Canvas(bmp).drawText(text, 2f, 2f - fm.ascent, paint)
    return bmp
}

/** A rounded rectangle filled with a gradient from [start] to [end], drawn at [alpha] (0..1). */
internal fun roundedGradient(w: Int, h: Int, start: Int, end: Int, alpha: Float, radiusPx: Float, vertical: Boolean = false): Bitmap {
    val bmp = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.shader = if (vertical) LinearGradient(0f, 0f, 0f, h.toFloat(), start, end, Shader.TileMode.CLAMP)
    else LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), start, end, Shader.TileMode.CLAMP)
    paint.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
    Canvas(bmp).drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), radiusPx, radiusPx, paint)
    return bmp
}

/** Draws [text] centred on x = [cx] with its baseline at [y]. */
internal fun Canvas.drawCentered(text: String, cx: Float, y: Float, paint: Paint) {
    val old = paint.textAlign
    paint.textAlign = Paint.Align.CENTER
    drawText(text, cx, y, paint)
    paint.textAlign = old
}

/** A text paint of [sizePx] in [color] and [typeface]. */
internal fun textPaint(sizePx: Float, color: Int, typeface: Typeface?): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    textSize = sizePx.coerceAtLeast(1f)
    this.typeface = typeface ?: Typeface.DEFAULT
}

/** Shrinks [paint]'s text size until [text] fits in [maxWidth]. */
internal fun fitText(paint: Paint, text: String, maxWidth: Float) {
    while (paint.textSize > 6f && paint.measureText(text) > maxWidth) paint.textSize *= 0.92f
}

/** The drawable named [name] as a bitmap of [w] x [h] tinted with [color], or null if none exists. */
internal fun tintedDrawable(context: Context, name: String?, w: Int, h: Int, color: Int, alpha: Int = 255): Bitmap? {
    if (name.isNullOrEmpty() || w <= 0 || h <= 0) return null
    val resId = context.resources.getIdentifier(name, "drawable", context.packageName)
    if (resId == 0) return null
    val d = try { context.resources.getDrawable(resId, null) } catch (_: Exception) { null } ?: return null
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    d.mutate()
    d.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    d.alpha = alpha.coerceIn(0, 255)
    d.setBounds(0, 0, w, h)
    d.draw(Canvas(bmp))
    return bmp
}

/** Ids of every placed widget of [cls]. */
internal fun widgetIdsOf(context: Context, cls: Class<*>): IntArray =
    app.log.WidgetHelpers.getWidgetIds(context, cls, AppWidgetManager.getInstance(context))

/** Calls [update] for each placed widget of provider [cls]. */
internal fun eachWidget(context: Context, cls: Class<*>, update: (Int, AppWidgetManager) -> Unit) {
    val mgr = AppWidgetManager.getInstance(context)
    widgetIdsOf(context, cls).forEach { update(it, mgr) }
}

// ---- next-prayer search ----

/** The next of the five prayers [rawTimes] (fajr..isha) with time left, and the interval it closes. */
fun findNextPrayer(rawTimes: List<String>): NextInfo {
    val now = nowMinutesOfDay()
    val idx = nextPrayerIndexOf(rawTimes, now)
    val prevIdx = currentPrayerIndexOf(rawTimes, now)
    val raw = rawTimes.getOrElse(idx) { "--:--" }
    val remaining = if (prayerMinutesOf(raw) != null) minutesUntil(raw, now) else 0
    val prevMin = prayerMinutesOf(rawTimes.getOrNull(prevIdx))
    val nextMin = prayerMinutesOf(raw)
    val total = if (prevMin != null && nextMin != null) minutesForward(prevMin, nextMin) else 0
    val elapsed = (total - remaining).coerceIn(0, total)
    return NextInfo(PRAYER_KEYS_FIVE.getOrElse(idx) { "fajr" }, raw, remaining, total, elapsed)
}

/**
 * The next of the six times (sunrise included) as (number 1..6, fajr 1, Arabic name, raw time); after
 * isha it is tomorrow's fajr.
 */
fun findNextPrayerTime(fajr: String, sunrise: String, dhuhr: String, asr: String, maghrib: String, isha: String): Triple<Int, String, String> {
    val times = listOf(fajr, sunrise, dhuhr, asr, maghrib, isha)
    val idx = nextPrayerIndexOf(times)
    return Triple(idx + 1, PRAYER_NAMES_AR_WITH_SUNRISE[idx], times[idx])
}

private fun entryOf(key: String, raw: String?): PrayerEntry {
    val m = prayerMinutesOf(raw) ?: 0
    return PrayerEntry(key, m / 60, m % 60, prayerNameAr(key))
}

/** The current prayer among the six times (sunrise included): the last one begun; before fajr, isha. */
fun getNextPrayer(fajr: String, sunrise: String, dhuhr: String, asr: String, maghrib: String, isha: String): PrayerEntry {
    val times = listOf(fajr, sunrise, dhuhr, asr, maghrib, isha)
    val idx = currentPrayerIndexOf(times)
    return entryOf(PRAYER_KEYS_WITH_SUNRISE[idx], times[idx])
}

/** The next of the five prayers; after isha, tomorrow's fajr. */
fun nextPrayerFromTimes(fajr: String, dhuhr: String, asr: String, maghrib: String, isha: String): PrayerEntry {
    val times = listOf(fajr, dhuhr, asr, maghrib, isha)
    val idx = nextPrayerIndexOf(times)
    return entryOf(PRAYER_KEYS_FIVE[idx], times[idx])
}

/** The prayer now running and the next one among the five [prayerTimes], with minutes left. */
fun findCurrentPrayerWindow(prayerTimes: List<String>): PrayerWindow {
    val now = nowMinutesOfDay()
    val next = nextPrayerIndexOf(prayerTimes, now)
    val prev = currentPrayerIndexOf(prayerTimes, now)
    val nextRaw = prayerTimes.getOrElse(next) { "--:--" }
    val prevRaw = prayerTimes.getOrElse(prev) { "--:--" }
    val rem = if (prayerMinutesOf(nextRaw) != null) minutesUntil(nextRaw, now) else 0
    return PrayerWindow(rem, prayerNameAr(PRAYER_KEYS_FIVE.getOrElse(prev) { "isha" }), prevRaw,
        prayerNameAr(PRAYER_KEYS_FIVE.getOrElse(next) { "fajr" }), nextRaw)
}

/**
 * What the circle widget shows, from the saved times: the next prayer's time (12 or 24 h), its
 * drawable "salah<index + 1>", the remaining time and the progress since the previous prayer.
 */
fun buildPrayerDisplay(context: Context, use12h: Boolean): NextPrayerCard {
    val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    val times = PRAYER_KEYS_WITH_SUNRISE.map { prefs.getString("${it}_raw", "--:--") ?: "--:--" }
    val now = nowMinutesOfDay()
    val idx = nextPrayerIndexOf(times, now)
    val prev = currentPrayerIndexOf(times, now)
    val raw = times[idx]
    val valid = prayerMinutesOf(raw) != null
    val time = if (use12h) to12HourText(raw) else raw
    val remaining = if (valid) remainingTextOf(minutesUntil(raw, now), null) else ""
    return NextPrayerCard(time, "salah${idx + 1}", remaining, if (valid) progressBetween(times[prev], raw, now) else 0f)
}

// ---- formatting ----

/** A time of day as "hh:mm" or "HH:mm", digits as [numberFormat] asks. */
fun formatTimeParts(numberFormat: String, hour: Int, minute: Int, use12h: Boolean): String {
    val text = String.format(java.util.Locale.US, "%02d:%02d", hour, minute)
    return localizedDigits(if (use12h) to12HourText(text) else text, numberFormat)
}

/** Time left until [hour]:[minute] (tomorrow when passed), as "بعد 1س 20د". */
fun formatTimeUntil(hour: Int, minute: Int, numberFormat: String): String =
    remainingTextOf(minutesForward(nowMinutesOfDay(), hour * 60 + minute), numberFormat)

/** Time left until this "HH:mm" time (tomorrow when passed); "--:--" when unreadable. */
fun String.formatTimeUntil(numberFormat: String): String {
    val m = prayerMinutesOf(this) ?: return "--:--"
    return formatTimeUntil(m / 60, m % 60, numberFormat)
}

/** This "HH:mm" time in 12-hour form "hh:mm ص" or "hh:mm م". */
fun String.to12HourTime(): String = to12HourText(this)

/** This text with Arabic-Indic digits. */
fun String.formatArabicIndicDigits(): String = WidgetUtils.toArabicDigits(this)

/** Today's weekday, day and Gregorian month in Arabic. */
fun formatArabicDayMonth(numberFormat: String): String =
    "${DAY_NAMES_AR[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]} ${gregorianDateLine(numberFormat)}"

/** Today's Hijri date moved by [offset] days. */
fun formatHijriDate(offset: Int, numberFormat: String): String = hijriDateLine(offset, numberFormat)

/** Today's Hijri date moved by [offset] days (day, month name, year). */
fun formatHijriDateParts(offset: Int, numberFormat: String): String = hijriDateLine(offset, numberFormat)

// ---- settings readers ----

fun Any?.asFloatOrDefault(default: Float): Float = floatSetting(this, default)
fun Any?.floatFromAny(default: Float): Float = floatSetting(this, default)
fun coerceFloat(value: Any?, default: Float): Float = floatSetting(value, default)
fun toFloatOrParam(value: Any?, default: Float): Float = floatSetting(value, default)
fun parseFloatValue(value: Any?, default: Float): Float = floatSetting(value, default)
fun objectToFloat2(value: Any?, default: Float): Float = floatSetting(value, default)

fun String?.parseHexIntOrZero(default: Int): Int = colorSetting(default, this)
fun String?.parseHexIntOrKeep(default: Int): Int = colorSetting(default, this)
fun parseHexIntSafe(default: Int, hex: String?): Int = colorSetting(default, hex)
fun parseHexIntStrict(default: Int, hex: String?): Int = colorSetting(default, hex)
fun parseHexIntLenient(default: Int, hex: String?): Int = colorSetting(default, hex)
fun parseHexColorB(default: Int, hex: String?): Int = colorSetting(default, hex)

/** Makes a tap on [viewId] act as the widgets' shared click action for [style]. */
fun setClickAction(context: Context, views: RemoteViews, viewId: Int, style: String) =
    WidgetRenderer.setClickAction(context, views, viewId, style)

// ---- update functions ----

/** Redraws every placed PrayerWidgetAltProvider widget. */
fun updateAltWidgets(context: Context) {
    val data = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
    eachWidget(context, PrayerWidgetAltProvider::class.java) { id, mgr -> PrayerWidgetAltProvider.updateWidget(context, mgr, id, data) }
}

/** Redraws every placed PrayerCircleWidgetProvider widget. */
fun updatePrayerCircleWidgets(context: Context) =
    eachWidget(context, PrayerCircleWidgetProvider::class.java) { id, mgr -> PrayerCircleWidgetProvider.updateWidget(id, mgr, context) }

// ---- bitmaps ----

/** One line of [text] for the circle widget. */
fun createPrayerCircleBitmap(size: Float, color: Int, context: Context, typeface: Typeface?, text: String): Bitmap =
    textBitmap(context, text, size, color, typeface)

/** One line of [text] for the compact widget. */
fun createPrayerCompactBitmap(size: Float, color: Int, context: Context, typeface: Typeface?, text: String): Bitmap =
    textBitmap(context, text, size, color, typeface)

/** A rounded background of [w] x [h] px with a gradient from [start] to [end] at [opacity]. */
fun createRoundedGradientBitmap(start: Int, end: Int, opacity: Float, cornerRadius: Float, w: Int, h: Int, density: Float): Bitmap =
    roundedGradient(w, h, start, end, opacity, cornerRadius * density)

/** A ring of [w] x [h] px: the track in [bgColor] and the arc for [progress] (0..1) in [color]. */
fun drawProgressRing(w: Int, h: Int, progress: Float, color: Int, bgColor: Int, strokePx: Float): Bitmap {
    val bmp = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val size = minOf(bmp.width, bmp.height).toFloat()
    val half = strokePx / 2f
    val left = (bmp.width - size) / 2f + half
    val top = (bmp.height - size) / 2f + half
    val oval = RectF(left, top, left + size - strokePx, top + size - strokePx)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = strokePx; strokeCap = Paint.Cap.ROUND }
    paint.color = bgColor
    canvas.drawArc(oval, 0f, 360f, false, paint)
    paint.color = color
    canvas.drawArc(oval, -90f, 360f * progress.coerceIn(0f, 1f), false, paint)
    return bmp
}

/** The drawable [drawableName] tinted with [color], in a square that fits half of [w] x [h]; null if missing. */
fun loadTintedIcon(context: Context, drawableName: String?, w: Int, h: Int, color: Int): Bitmap? {
    val side = (minOf(w, h) / 2).coerceAtLeast(1)
    return tintedDrawable(context, drawableName, side, side, color)
}

/** The notice shown in place of a premium widget for a user who has not subscribed. */
fun createTrialNoticeBitmap(context: Context, w: Int, h: Int): Bitmap {
    val width = w.coerceAtLeast(100)
    val height = h.coerceAtLeast(50)
    val density = context.resources.displayMetrics.density
    val bmp = roundedGradient(width, height, 0xFF1C1C1E.toInt(), 0xFF2C2C2E.toInt(), 1f, 16f * density)
    val canvas = Canvas(bmp)
    val title = "هذه الأداة للمشتركين"
    val sub = "افتح التطبيق للاشتراك"
    val p1 = textPaint(height * 0.22f, Color.WHITE, Typeface.DEFAULT_BOLD).also { fitText(it, title, width * 0.9f) }
    val p2 = textPaint(height * 0.15f, 0xCCFFFFFF.toInt(), Typeface.DEFAULT).also { fitText(it, sub, width * 0.9f) }
    canvas.drawCentered(title, width / 2f, height * 0.45f, p1)
    canvas.drawCentered(sub, width / 2f, height * 0.75f, p2)
    return bmp
}

/** Draws a horizontal progress bar into [rect]: the track in [bg] and [progress] of it in [fill]. */
internal fun Canvas.drawProgressBar(rect: RectF, progress: Float, bg: Int, fill: Int) {
    val r = rect.height() / 2f
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    p.color = bg
    drawRoundRect(rect, r, r, p)
    val w = rect.width() * progress.coerceIn(0f, 1f)
    if (w > 0f) {
        p.color = fill
        drawRoundRect(RectF(rect.left, rect.top, rect.left + w.coerceAtLeast(rect.height()), rect.bottom), r, r, p)
    }
}

/** A rounded rectangle of [w] x [h] in [color] with corner [radiusPx]. */
internal fun Canvas.drawCard(w: Int, h: Int, color: Int, radiusPx: Float) {
    drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), radiusPx, radiusPx, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
}

/** [color] with its alpha replaced by [alpha] (0..1). */
internal fun withAlpha(color: Int, alpha: Float): Int =
    Color.argb((alpha.coerceIn(0f, 1f) * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))

/**
 * The next-prayer card on a [gradAngle] gradient from [bgColor] to it darkened by [gradFactor]: the
 * prayer's icon (with an optional glow) on one side, its name (when [labelEnabled]), time and the
 * remaining time after [remPrefix] on the other, and an optional progress bar along the bottom.
 */
fun drawNextPrayerCard(
    context: Context, w: Int, h: Int, info: NextInfo, typeface: Typeface?, numberFormat: String, use12h: Boolean,
    bgColor: Int, bgAlpha: Float, corner: Float, imgColor: Int, imgAlpha: Float, imgSizePct: Float,
    glowEnabled: Boolean, glowColor: Int, timeSize: Float, timeColor: Int, remSize: Float, remColor: Int, remStyle: String,
    remBgEnabled: Boolean, remBgColor: Int, progressEnabled: Boolean, progBg: Int, progFill: Int, progressH: Float,
    gradFactor: Float, gradAngle: String, remPrefix: String, labelEnabled: Boolean, labelColor: Int
): Bitmap {
    val d = context.resources.displayMetrics.density
    val bmp = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    CalendarPaint.drawBackground(canvas, context, w, h, bgColor, bgAlpha, gradFactor, gradAngle, corner, false, null)
    val barH = if (progressEnabled) progressH * d else 0f
    val contentH = h - barH - 8f * d
    // Icon, on the right for the Arabic reading order.
    val iconSide = (contentH * imgSizePct.coerceIn(0.1f, 1f)).toInt().coerceAtLeast(1)
    val iconLeft = w - iconSide - 12f * d
    val iconTop = (contentH - iconSide) / 2f
    if (glowEnabled) {
        val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = glowColor; alpha = 90
            maskFilter = BlurMaskFilter(iconSide / 3f, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawCircle(iconLeft + iconSide / 2f, iconTop + iconSide / 2f, iconSide / 2.5f, glow)
    }
    val idx = PRAYER_KEYS_WITH_SUNRISE.indexOf(info.key).coerceAtLeast(0)
    tintedDrawable(context, "salah${idx + 1}", iconSide, iconSide, imgColor, (imgAlpha * 255).toInt())?.let {
        canvas.drawBitmap(it, iconLeft, iconTop, null)
    }
    val textRight = iconLeft - 12f * d
    val time = localizedDigits(if (use12h) to12HourText(info.rawTime) else info.rawTime, numberFormat)
    val tp = textPaint(timeSize * d, timeColor, typeface).apply { textAlign = Paint.Align.RIGHT }
    fitText(tp, time, textRight - 12f * d)
    canvas.drawText(time, textRight, contentH * 0.5f, tp)
    if (labelEnabled) {
        val lp = textPaint(remSize * d, labelColor, typeface).apply { textAlign = Paint.Align.RIGHT }
        canvas.drawText(prayerNameAr(info.key), textRight, contentH * 0.5f - tp.textSize * 1.05f, lp)
    }
    val rem = when (remStyle) {
        "clock" -> localizedDigits(String.format(java.util.Locale.US, "%02d:%02d", info.remainingMinutes / 60, info.remainingMinutes % 60), numberFormat)
        "min" -> localizedDigits("$remPrefix ${info.remainingMinutes}د", numberFormat)
        else -> remainingTextOf(info.remainingMinutes, numberFormat, remPrefix)
    }
    val rp = textPaint(remSize * d, remColor, typeface).apply { textAlign = Paint.Align.RIGHT }
    fitText(rp, rem, textRight - 12f * d)
    val remBase = contentH * 0.5f + rp.textSize * 1.4f
    if (remBgEnabled) {
        val tw = rp.measureText(rem)
        val pad = 6f * d
        val rect = RectF(textRight - tw - pad, remBase - rp.textSize - pad / 2, textRight + pad, remBase + pad)
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = remBgColor })
    }
    canvas.drawText(rem, textRight, remBase, rp)
    if (progressEnabled && info.totalMinutes > 0) {
        val rect = RectF(12f * d, h - barH - 6f * d, w - 12f * d, h - 6f * d)
        canvas.drawProgressBar(rect, info.elapsedMinutes.toFloat() / info.totalMinutes, progBg, progFill)
    }
    return bmp
}

/**
 * The prayer card: the current prayer and its time, the next prayer with its time and the time
 * left, the Hijri and Gregorian dates, and the progress from the current prayer to the next. Both
 * prayer names are drawn in [prayerNameColor].
 */
fun drawDateCard(
    context: Context, w: Int, h: Int, currentTime: String, currentName: String, nextTime: String, nextName: String,
    remaining: String, hijriDate: String, gregorianDate: String, progress: Float, typeface: Typeface?, cornerRadius: Float,
    bgColor: Int, timeColor: Int, countdownColor: Int, dateColor: Int, progressBgColor: Int, progressFillColor: Int,
    prayerNameColor: Int
): Bitmap {
    val d = context.resources.displayMetrics.density
    val bmp = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawCard(w, h, bgColor, cornerRadius * d)
    val pad = 12f * d
    val right = w - pad
    val big = textPaint(h * 0.26f, timeColor, typeface).apply { textAlign = Paint.Align.RIGHT }
    val line1 = "$currentName $currentTime"
    fitText(big, line1, (w - 2 * pad) * 0.55f)
    canvas.drawText(currentTime, right - big.measureText("$currentName "), h * 0.32f, big)
    canvas.drawText(currentName, right, h * 0.32f, Paint(big).apply { color = prayerNameColor })
    val small = textPaint(h * 0.14f, countdownColor, typeface).apply { textAlign = Paint.Align.RIGHT }
    val line2 = "$nextName $nextTime  $remaining"
    fitText(small, line2, (w - 2 * pad) * 0.55f)
    canvas.drawText("$nextTime  $remaining", right - small.measureText("$nextName "), h * 0.56f, small)
    canvas.drawText(nextName, right, h * 0.56f, Paint(small).apply { color = prayerNameColor })
    val date = textPaint(h * 0.13f, dateColor, typeface).apply { textAlign = Paint.Align.LEFT }
    fitText(date, hijriDate, (w - 2 * pad) * 0.4f)
    canvas.drawText(hijriDate, pad, h * 0.32f, date)
    fitText(date, gregorianDate, (w - 2 * pad) * 0.4f)
    canvas.drawText(gregorianDate, pad, h * 0.56f, date)
    canvas.drawProgressBar(RectF(pad, h * 0.76f, w - pad, h * 0.76f + 5f * d), progress, progressBgColor, progressFillColor)
    return bmp
}

/**
 * The dual card: the prayer now running (left half) and the next prayer with the time left (right
 * half), split by a divider, and the Hijri date along the bottom.
 */
fun createPrayerCard(
    context: Context, cardWidth: Int, cardHeight: Int, window: PrayerWindow, hijriDate: String, typeface: Typeface?,
    use12h: Boolean, numberFormat: String, cornerRadius: Float,
    prevNameSize: Float, prevTimeSize: Float, nextNameSize: Float, nextTimeSize: Float, remSize: Float, hijriSize: Float,
    dividerStyle: String?, bgColor: Int,
    prevNameColor: Int, prevTimeColor: Int, prevBgColor: Int,
    nextNameColor: Int, nextTimeColor: Int, nextBgColor: Int,
    remColor: Int, remBgColor: Int, hijriColor: Int, dividerColor: Int,
    showHijri: Boolean, showRemBg: Boolean
): Bitmap {
    val d = context.resources.displayMetrics.density
    val w = cardWidth.coerceAtLeast(1)
    val h = cardHeight.coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val r = cornerRadius * d
    canvas.drawCard(w, h, bgColor, r)
    val bottom = if (showHijri) h - hijriSize * d * 1.8f else h.toFloat()
    val half = w / 2f
    val pad = 6f * d
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    fill.color = prevBgColor
    canvas.drawRoundRect(RectF(pad, pad, half - pad, bottom - pad), r / 2, r / 2, fill)
    fill.color = nextBgColor
    canvas.drawRoundRect(RectF(half + pad, pad, w - pad, bottom - pad), r / 2, r / 2, fill)
    fun time(raw: String) = localizedDigits(if (use12h) to12HourText(raw) else raw, numberFormat)
    // Next prayer on the right, previous on the left.
    val nextCx = half + half / 2f
    val prevCx = half / 2f
    val nn = textPaint(nextNameSize * d, nextNameColor, typeface).also { fitText(it, window.nextName, half - 4 * pad) }
    val nt = textPaint(nextTimeSize * d, nextTimeColor, typeface).also { fitText(it, time(window.nextRaw), half - 4 * pad) }
    val pn = textPaint(prevNameSize * d, prevNameColor, typeface).also { fitText(it, window.prevName, half - 4 * pad) }
    val pt = textPaint(prevTimeSize * d, prevTimeColor, typeface).also { fitText(it, time(window.prevRaw), half - 4 * pad) }
    canvas.drawCentered(window.nextName, nextCx, bottom * 0.32f, nn)
    canvas.drawCentered(time(window.nextRaw), nextCx, bottom * 0.62f, nt)
    canvas.drawCentered(window.prevName, prevCx, bottom * 0.32f, pn)
    canvas.drawCentered(time(window.prevRaw), prevCx, bottom * 0.62f, pt)
    val rem = remainingTextOf(window.remMin, numberFormat)
    val rp = textPaint(remSize * d * 0.7f, remColor, typeface).also { fitText(it, rem, half - 4 * pad) }
    val remY = bottom * 0.88f
    if (showRemBg) {
        val tw = rp.measureText(rem)
        val rect = RectF(nextCx - tw / 2 - pad, remY - rp.textSize, nextCx + tw / 2 + pad, remY + pad / 2)
        canvas.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = remBgColor })
    }
    canvas.drawCentered(rem, nextCx, remY, rp)
    if (dividerStyle != "none") {
        val dp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dividerColor; strokeWidth = 1.5f * d }
        if (dividerStyle == "dots") {
            var y = bottom * 0.15f
            while (y < bottom * 0.85f) { canvas.drawCircle(half, y, 1.5f * d, dp); y += 6f * d }
        } else canvas.drawLine(half, bottom * 0.15f, half, bottom * 0.85f, dp)
    }
    if (showHijri) {
        val hp = textPaint(hijriSize * d, hijriColor, typeface).also { fitText(it, hijriDate, w - 2 * pad) }
        canvas.drawCentered(hijriDate, w / 2f, h - hijriSize * d * 0.5f, hp)
    }
    return bmp
}
