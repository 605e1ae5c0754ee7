/*
 * Gathers the entry points that the widget providers call to start the Now Bar, read settings,
 * draw bitmaps and redraw placed widgets, most of them thin forwarders to ClockArt, CalendarPaint,
 * WeatherWidgetRenderer, WidgetUtils and the top-level prayer helpers of this package. Settings
 * come from the HomeWidgetPreferences file as loosely typed numbers and hex colours, and many
 * differently named aliases reach the same reader. The drawing functions return ARGB_8888 bitmaps
 * sized in pixels. The update functions look up every placed widget id of one provider and call
 * that provider's update for each.
 */
package app.widget.render

/** Bitmaps, settings readers and updaters shared by the widget providers. */
object WidgetBitmaps {
    // ---- spine: start, channels, receivers, services, workers, update chain ----

    /** Starts the Now Bar; [remember] also stores the choice for the next launch (see Context.setNowBarEnabled). */
    @JvmStatic
    fun setNowBarEnabled(context: android.content.Context, remember: Boolean) = context.setNowBarEnabled(remember)

    /** Stops the Now Bar. */
    @JvmStatic
    fun stopNowBarService(context: android.content.Context) = context.stopNowBarService()

    /** Rebuilds a running Now Bar's notification, e.g. after new prayer times were saved. */
    @JvmStatic
    fun refreshNowBar(context: android.content.Context) = NowBarController.refreshNotifications(context)

    /** The first public method of [clazz] named [name], or null: for platform calls newer than the SDK compiled against. */
    @JvmStatic
    fun findMethod(clazz: Class<*>, name: String): java.lang.reflect.Method? =
        try { clazz.methods.firstOrNull { it.name == name } } catch (_: Throwable) { null }


    // ---- clock widgets ----

    /** A float setting (Double, Long bits, Int or String), else [default]. */
    @JvmStatic fun asFloat(value: Any?, default: Float): Float = ClockArt.float(value, default)

    /** A colour setting ("#AARRGGBB", "AARRGGBB", "0x…", "#RRGGBB"), else [default]. */
    @JvmStatic fun parseColorOrDefault(default: Int, hex: String?): Int = ClockArt.color(default, hex)

    /** Redraws every placed split clock. */
    @JvmStatic fun updateSplitClockWidgets(context: android.content.Context) =
        eachWidget(context, com.bravovel.widget.SplitClockWidgetProvider::class.java) { id, m ->
            com.bravovel.widget.SplitClockWidgetProvider.updateWidget(id, m, context)
        }

    /**
     * The split clock: the hours, the minutes and (when [showSeconds]) the seconds each in its own
     * rounded cell of [cellBgColor] at [cellBgAlpha] 0..255 ([layoutStyle] 1 adds a cell with the
     * weekday and the Hijri day and month, or the Gregorian ones when [extraCell] is 1), labelled
     * above ([labelPosition] 0) or below when [showLabels], with colons between the cells when
     * [showSeparator]; the outer card is [bgColor] at [bgAlpha] 0..255, or the glass card when
     * [enableGlass].
     */
    @JvmStatic fun drawCalendarWidget(
        context: android.content.Context, widthPx: Int, heightPx: Int, typeface: android.graphics.Typeface?,
        bgColor: Int, bgAlpha: Int, cellBgColor: Int, textColor: Int, labelColor: Int, separatorColor: Int,
        outerCorner: Float, cellCorner: Float, gap: Float, layoutStyle: Int, use12h: Boolean, numberFormat: String,
        showSeparator: Boolean, labelPosition: Int, hijriOffset: Int, enableGlass: Boolean,
        glassConfig: GlassConfig?, showSeconds: Boolean, showLabels: Boolean, extraCell: Int, cellBgAlpha: Int
    ): android.graphics.Bitmap {
        // d turns the dp sizes (outerCorner, cellCorner, gap) into pixels; widthPx and heightPx
        // are already pixels.
        val d = context.resources.displayMetrics.density
        // Glass needs both the switch and a config, and without a config the flat card is drawn;
        // that card gets bgColor as both gradient ends, so it is one colour, with bgAlpha scaled
        // from 0..255 to 0..1.
        val bmp = if (enableGlass && glassConfig != null) ClockArt.glass(widthPx, heightPx, d, glassConfig)
            else ClockArt.card(widthPx, heightPx, outerCorner * d, bgColor, bgColor, bgAlpha / 255f)
        val c = android.graphics.Canvas(bmp)
        // One Calendar snapshot feeds the hours, minutes and seconds, so they all come from the
        // same instant.
        val now = java.util.Calendar.getInstance()
        val h24 = now.get(java.util.Calendar.HOUR_OF_DAY)
        // 12-hour mode maps 0 and 12 to 12; e.g. 00:xx gives 12, 13:xx gives 1, 23:xx gives 11; no
        // AM or PM marker is drawn.
        val h = if (use12h) (if (h24 % 12 == 0) 12 else h24 % 12) else h24
        // Locale.US keeps the %02d output in ASCII digits, so ClockArt.digits alone picks the
        // shown numerals; each cell is a (value, label) pair.
        val cells = mutableListOf("%02d".format(java.util.Locale.US, h) to "ساعة", "%02d".format(java.util.Locale.US, now.get(java.util.Calendar.MINUTE)) to "دقيقة")
        if (showSeconds) cells += "%02d".format(java.util.Locale.US, now.get(java.util.Calendar.SECOND)) to "ثانية"
        // Only layoutStyle 1 adds the date cell; any other value leaves two cells, or three with
        // seconds.
        if (layoutStyle == 1) {
            val date = app.calendar.DateFormatter.currentDate(hijriOffset)
            // extraCell 1 picks the Gregorian day and month name and any other value the Hijri
            // ones, both from the date that DateFormatter.currentDate computes with hijriOffset.
            val (day, month) = if (extraCell == 1) date.gregDay to app.calendar.DateFormatter.gregMonthNames[date.gregMonthIndex]
                else date.hijriDay to app.calendar.DateFormatter.hijriMonthNames[date.hijriMonthIndex]
            // The number shown is the day of the month, and the label joins the weekday name and
            // the month name.
            cells += day.toString() to "${app.calendar.DateFormatter.dayNames[date.gregDayOfWeek]} $month"
        }
        val g = gap * d
        // With separators each space between cells widens by 2g to hold the colon; e.g. a 4 dp gap
        // at density 3 gives g 12 and sepW 24.
        val sepW = if (showSeparator) g * 2 else 0f
        // Cells share what is left after g on the two outer sides and g + sepW between neighbours;
        // e.g. 900 px, three cells, g 12, sepW 24: (900 - 24 - 2 × 36) / 3 = 268 px.
        val cellW = (bmp.width - g * 2 - (cells.size - 1) * (g + sepW)) / cells.size
        val cellTop = g
        val cellBottom = bmp.height - g
        // When shown, labels take 22% of the inner height; otherwise the number fills the whole
        // cell.
        val labelH = if (showLabels) (cellBottom - cellTop) * 0.22f else 0f
        // labelPosition 0 puts the label strip on top and moves the cell's top edge down by it;
        // any other value puts the strip at the bottom.
        val numTop = if (labelPosition == 0) cellTop + labelH else cellTop
        val numBottom = if (labelPosition == 0) cellBottom else cellBottom - labelH
        // Setting alpha after color replaces the colour's own alpha with cellBgAlpha, keeping its
        // RGB.
        val cellPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = cellBgColor; alpha = cellBgAlpha }
        var x = g
        cells.forEachIndexed { i, (value, label) ->
            val r = android.graphics.RectF(x, numTop, x + cellW, numBottom)
            c.drawRoundRect(r, cellCorner * d, cellCorner * d, cellPaint)
            // ClockArt.digits gets the ASCII value and the numberFormat setting.
            val text = ClockArt.digits(value, numberFormat)
            // The number paint starts at 70% of the cell height, and ClockArt.fit gets 85% of the
            // cell width as its limit; the label gets the full width.
            val np = ClockArt.paint(r.height() * 0.7f, textColor, typeface, true)
            ClockArt.fit(np, text, cellW * 0.85f)
            val lp = ClockArt.paint(labelH * 0.7f, labelColor, typeface)
            ClockArt.fit(lp, label, cellW)
            // with(ClockArt) brings ClockArt's Canvas.centered member extension into scope.
            with(ClockArt) {
                c.centered(text, r.centerX(), r.centerY(), np)
                // The label is centred in its strip, which lies outside the rounded rectangle r.
                if (showLabels) c.centered(label, r.centerX(), if (labelPosition == 0) cellTop + labelH / 2f else cellBottom - labelH / 2f, lp)
                // A colon only goes between cells, never after the last one, centred in the
                // widened space and half the cell height tall.
                if (showSeparator && i < cells.size - 1) {
                    c.centered(":", x + cellW + (g + sepW) / 2f, r.centerY(), ClockArt.paint(r.height() * 0.5f, separatorColor, typeface, true))
                }
            }
            // The step equals the cell width plus the spacing counted in cellW, so the last cell
            // ends g before the right edge.
            x += cellW + g + sepW
        }
        return bmp
    }

    // ---- calendar and date widgets ----

    /** A stored number of any type (Float, Double, Int, Long, numeric String) as Float, else [default]. */
    @JvmStatic
    fun readFloatValue(value: Any?, default: Float): Float = CalendarPaint.readFloat(value, default)

    /** A hex ARGB string ("FF112233") as a colour; null or bad input gives [default]. */
    @JvmStatic
    fun parseHexOrFallback(default: Int, hex: String?): Int = CalendarPaint.parseHex(default, hex)

    /** [text] in [sizeSp] and [color], in a bitmap sized to the text. */
    @JvmStatic
    fun createTextBitmap2(sizeSp: Float, color: Int, context: android.content.Context, typeface: android.graphics.Typeface?, text: String): android.graphics.Bitmap =
        CalendarPaint.textBitmap(context, text, color, sizeSp, typeface)

    /** The "ayman" asset font of the year lines (FontRegistry falls back to ayman19 if it is missing). */
    @JvmStatic
    fun loadAymanFont(context: android.content.Context): android.graphics.Typeface = FontRegistry.getTypeface(context, "ayman")

    /** Today's Hijri (day, month 1..12, year), moved by the "hijriOffset" days of HomeWidgetPreferences. */
    @JvmStatic
    fun hijriDate(context: android.content.Context): Triple<Int, Int, Int> {
        // hijriOffset may be any Number or a String; anything else or unparsable text counts as 0
        // days, and toInt truncates, e.g. 1.9 gives 1.
        val offset = when (val v = context.getSharedPreferences("HomeWidgetPreferences", android.content.Context.MODE_PRIVATE).all["hijriOffset"]) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull() ?: 0
            else -> 0
        }
        // The offset moves the Gregorian date before conversion, so -1 gives yesterday's Hijri
        // date; HijrahDate uses the JDK's Umm al-Qura calendar.
        val d = java.time.chrono.HijrahDate.from(java.time.LocalDate.now().plusDays(offset.toLong()))
        // Fields are read from the Hijrah date and returned in day, month, year order.
        return Triple(d.get(java.time.temporal.ChronoField.DAY_OF_MONTH), d.get(java.time.temporal.ChronoField.MONTH_OF_YEAR), d.get(java.time.temporal.ChronoField.YEAR))
    }

    /** A [width] x [height] rounded card ([radiusDp] x [density]) filled top to bottom from [startColor] to [endColor] at [alpha]. */
    @JvmStatic
    fun createRoundedCardBitmap(startColor: Int, endColor: Int, alpha: Float, radiusDp: Float, width: Int, height: Int, density: Float): android.graphics.Bitmap =
        CalendarPaint.roundedGradient(width, height, radiusDp * density, startColor, endColor, alpha)

    /** The locked state of a premium widget: a dark rounded card asking the user to subscribe. */
    @JvmStatic
    fun createUpgradeBannerTypeface(context: android.content.Context, width: Int, height: Int): android.graphics.Bitmap {
        // density scales the fixed 16 dp corner.
        val density = context.resources.displayMetrics.density
        // The size is raised to at least 100 × 50 px, so the returned bitmap can be larger than
        // asked.
        val bmp = CalendarPaint.roundedGradient(width.coerceAtLeast(100), height.coerceAtLeast(50), 16f * density, 0xEE1A1A2E.toInt(), 0xEE0D0D1A.toInt())
        val canvas = android.graphics.Canvas(bmp)
        // This banner uses "ayman19" directly rather than the "ayman" of loadAymanFont.
        val typeface = FontRegistry.getTypeface(context, "ayman19")
        val title = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFD54F.toInt(); this.typeface = typeface }
        val sub = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE; this.typeface = typeface }
        val titleText = "ميزة للمشتركين"
        val subText = "اضغط للترقية إلى النسخة المدفوعة"
        // fitTextSize gets a starting size from the height (26% for the title, 16% for the
        // subtitle) and 85% of the width as the limit.
        CalendarPaint.fitTextSize(title, titleText, bmp.height * 0.26f, bmp.width * 0.85f)
        CalendarPaint.fitTextSize(sub, subText, bmp.height * 0.16f, bmp.width * 0.85f)
        // The two lines sit on either side of the vertical centre, title above and subtitle below,
        // each moved by half of the other paint's line spacing.
        CalendarPaint.drawCenteredText(canvas, titleText, bmp.width / 2f, bmp.height / 2f - sub.fontSpacing / 2f, title)
        CalendarPaint.drawCenteredText(canvas, subText, bmp.width / 2f, bmp.height / 2f + title.fontSpacing / 2f, sub)
        return bmp
    }

    /** Redraws every placed TripleCalendarWidgetProvider. */
    @JvmStatic
    fun updateTripleCalendarWidgets(context: android.content.Context) =
        eachWidget(context, com.bravovel.widget.TripleCalendarWidgetProvider::class.java) { id, m -> com.bravovel.widget.TripleCalendarWidgetProvider.updateWidget(id, m, context) }

    // ---- prayer-time widgets ----
    // Settings readers: a stored number as Float, a hex colour ("FF1C1C1E") as Int, else the default.
    @JvmStatic fun anyToFloat(value: Any?, default: Float): Float = floatSetting(value, default)
    /**
     * Aliases with no difference in behaviour: each passes its arguments unchanged to
     * floatSetting.
     */
    @JvmStatic fun coerceToFloat(value: Any?, default: Float): Float = floatSetting(value, default)
    @JvmStatic fun coerceToFloat2(value: Any?, default: Float): Float = floatSetting(value, default)
    @JvmStatic fun coerceToFloatGrid(value: Any?, default: Float): Float = floatSetting(value, default)
    @JvmStatic fun numberToFloat(value: Any?, default: Float): Float = floatSetting(value, default)
    @JvmStatic fun parseFloatValue(value: Any?, default: Float): Float = floatSetting(value, default)
    @JvmStatic fun readFloat(value: Any?, default: Float): Float = floatSetting(value, default)
    @JvmStatic fun readFloatAny(value: Any?, default: Float): Float = floatSetting(value, default)
    @JvmStatic fun readFloatNumber(value: Any?, default: Float): Float = floatSetting(value, default)
    @JvmStatic fun toFloat(value: Any?, default: Float): Float = floatSetting(value, default)
    @JvmStatic fun toFloatOrDefault(value: Any?, default: Float): Float = floatSetting(value, default)
    /**
     * Colour aliases: each passes the default first and the hex text second to colorSetting.
     */
    @JvmStatic fun decodeHexOrDefault(default: Int, hex: String?): Int = colorSetting(default, hex)
    @JvmStatic fun hexOrDefault(default: Int, hex: String?): Int = colorSetting(default, hex)
    @JvmStatic fun parseColor(default: Int, hex: String?): Int = colorSetting(default, hex)
    @JvmStatic fun parseHexColor(default: Int, hex: String?): Int = colorSetting(default, hex)
    @JvmStatic fun parseHexColorC(default: Int, hex: String?): Int = colorSetting(default, hex)
    @JvmStatic fun parseHexInt(default: Int, hex: String?): Int = colorSetting(default, hex)
    @JvmStatic fun parseHexNumber(default: Int, hex: String?): Int = colorSetting(default, hex)
    @JvmStatic fun parseHexOrDefault(default: Int, hex: String?): Int = colorSetting(default, hex)
    @JvmStatic fun parseHexOrKeep(default: Int, hex: String?): Int = colorSetting(default, hex)
    @JvmStatic fun parseHexOrOriginal(default: Int, hex: String?): Int = colorSetting(default, hex)
    @JvmStatic fun parseHexOrValue(default: Int, hex: String?): Int = colorSetting(default, hex)
    @JvmStatic fun parseHexValue(default: Int, hex: String?): Int = colorSetting(default, hex)

    // Digits and times; the digit converters give Arabic-Indic digits (callers use them for the "arabic" format).
    @JvmStatic fun convertArabicDigits(text: String): String = localizedDigits(text, "arabic")
    /**
     * Both digit converters pass the fixed "arabic" format to localizedDigits; localizeTime passes
     * the caller's format, which may be null.
     */
    @JvmStatic fun toArabicDigits(text: String): String = localizedDigits(text, "arabic")
    @JvmStatic fun localizeTime(text: String, numberFormat: String?): String = localizedDigits(text, numberFormat)
    /** "HH:mm" in 12-hour form "hh:mm ص/م". */
    @JvmStatic fun toAmPmClock(raw: String): String = to12HourText(raw)
    /** "HH:mm" in 12-hour form "hh:mm ص/م". */
    @JvmStatic fun toAmPmTime(raw: String): String = to12HourText(raw)
    /** "HH:mm" in 12 or 24-hour form. */
    @JvmStatic fun formatDisplayTime(raw: String, use12h: Boolean): String = if (use12h) to12HourText(raw) else raw
    /** "HH:mm" in 12 or 24-hour form, digits as [numberFormat] asks. */
    @JvmStatic fun formatClockTime(raw: String, numberFormat: String, use12h: Boolean): String =
        localizedDigits(if (use12h) to12HourText(raw) else raw, numberFormat)
    /** Seconds as "HH:MM:SS". */
    @JvmStatic fun formatCountdown(seconds: Long): String = countdownText(seconds)
    /** Time left until the "HH:mm" time [raw] (tomorrow when passed), as "بعد 1س 20د"; "--:--" if unreadable. */
    @JvmStatic fun getRemainingTimeText(raw: String, numberFormat: String): String =
        if (prayerMinutesOf(raw) == null) "--:--" else remainingTextOf(minutesUntil(raw), numberFormat)

    // Next-prayer searches over the saved "HH:mm" times; after isha the next prayer is tomorrow's fajr.
    @JvmStatic fun buildPrayerEntries(fajr: String, dhuhr: String, asr: String, maghrib: String, isha: String): List<PrayerImageInfo> =
        prayerImageEntries(fajr, dhuhr, asr, maghrib, isha)
    /** The prayer now running and the next one. */
    @JvmStatic fun nextPrayer(entries: List<PrayerImageInfo>): Pair<PrayerImageInfo, PrayerImageInfo> = prevAndNext(entries)
    /**
     * Sunrise is included as a sixth time, passed in the fixed order fajr, sunrise, dhuhr, asr,
     * maghrib, isha.
     */
    @JvmStatic fun computeNextPrayerInfo(fajr: String, sunrise: String, dhuhr: String, asr: String, maghrib: String, isha: String): NextPrayerProgress =
        nextPrayerProgressOf(listOf(fajr, sunrise, dhuhr, asr, maghrib, isha))
    /** Share of the interval from the current prayer to the next (sunrise included) that has passed. */
    @JvmStatic fun computePrayerDayProgress(fajr: String, sunrise: String, dhuhr: String, asr: String, maghrib: String, isha: String): Float =
        getPrayerProgress(fajr, sunrise, dhuhr, asr, maghrib, isha)
    /** Share of the interval from the current prayer to the next (sunrise included) that has passed. */
    @JvmStatic fun getPrayerProgress(fajr: String, sunrise: String, dhuhr: String, asr: String, maghrib: String, isha: String): Float {
        // The same six-time order as computeNextPrayerInfo; currentPrayerIndexOf and
        // nextPrayerIndexOf pick the two ends of the interval.
        val times = listOf(fajr, sunrise, dhuhr, asr, maghrib, isha)
        // One minute-of-day reading is shared by both index lookups and the progress, so they
        // agree at a minute boundary.
        val now = nowMinutesOfDay()
        return progressBetween(times[currentPrayerIndexOf(times, now)], times[nextPrayerIndexOf(times, now)], now)
    }
    /** Share of the interval before the prayer at [activeIdx] (from the one before it, isha before fajr) that has passed. */
    @JvmStatic fun getPrayerProgress(activeIdx: Int, times: List<Pair<String, String>>): Float {
        // An empty list, or an activeIdx outside it, gives 0 progress.
        if (times.isEmpty()) return 0f
        val next = times.getOrNull(activeIdx)?.second ?: return 0f
        // The previous index wraps; e.g. activeIdx 0 with five times gives (0 - 1 + 5) % 5 = 4,
        // the last entry.
        val prev = times[(activeIdx - 1 + times.size) % times.size].second
        return progressBetween(prev, next)
    }
    /**
     * Both this and the six-string findNextPrayerTime make the same call; the package-qualified
     * name is needed because inside this object the plain name resolves to the member overload.
     */
    @JvmStatic fun findNextPrayerEntry(fajr: String, sunrise: String, dhuhr: String, asr: String, maghrib: String, isha: String): Triple<Int, String, String> =
        app.widget.render.findNextPrayerTime(fajr, sunrise, dhuhr, asr, maghrib, isha)
    @JvmStatic fun findNextPrayerTime(fajr: String, sunrise: String, dhuhr: String, asr: String, maghrib: String, isha: String): Triple<Int, String, String> =
        app.widget.render.findNextPrayerTime(fajr, sunrise, dhuhr, asr, maghrib, isha)
    /** Index and key of the next prayer among (key, "HH:mm") pairs. */
    @JvmStatic fun findNextPrayerTime(times: List<Pair<String, String>>): Pair<Int, String> {
        // Only the time strings are searched; the index is then mapped back to its key, with an
        // empty key when the index falls outside the list.
        val idx = nextPrayerIndexOf(times.map { it.second })
        return idx to (times.getOrNull(idx)?.first ?: "")
    }
    /**
     * Sunrise is left out: the index goes into the five-key PRAYER_KEYS_FIVE, so the list is built
     * in that same order.
     */
    @JvmStatic fun findNextPrayerKey(fajr: String, dhuhr: String, asr: String, maghrib: String, isha: String): String =
        PRAYER_KEYS_FIVE[nextPrayerIndexOf(listOf(fajr, dhuhr, asr, maghrib, isha))]
    @JvmStatic fun findNextPrayerSimple(fajr: String, dhuhr: String, asr: String, maghrib: String, isha: String): NextPrayerSummary {
        // nextPrayerFromTimes picks the prayer, and its key's position in PRAYER_KEYS_FIVE
        // recovers the raw time from the same five-item list.
        val next = nextPrayerFromTimes(fajr, dhuhr, asr, maghrib, isha)
        val raw = listOf(fajr, dhuhr, asr, maghrib, isha)[PRAYER_KEYS_FIVE.indexOf(next.key)]
        // Minutes left is -1 when the raw time does not parse.
        return NextPrayerSummary(next.key, next.name, raw, if (prayerMinutesOf(raw) != null) minutesUntil(raw) else -1)
    }
    /** The last prayer begun and the next one among the six times (fajr, sunrise, ..., isha). */
    @JvmStatic fun findNextTimeIndex(times: List<String>): PrayerState = prayerStateOf(times)
    /** Key of the next prayer among the map's times, sunrise left out. */
    @JvmStatic fun nextPrayerName(times: Map<String, String>): String =
        PRAYER_KEYS_FIVE[nextPrayerIndexOf(PRAYER_KEYS_FIVE.map { times[it] })]
    /** The prayer counted down to and whether it is still in its iqama wait. */
    @JvmStatic fun getCurrentPrayer(prefs: android.content.SharedPreferences, style: String, fajr: String, dhuhr: String, asr: String, maghrib: String, isha: String): Pair<String, Boolean> =
        currentPrayerWithIqama(prefs, style, listOf(fajr, dhuhr, asr, maghrib, isha))

    // Bitmaps.
    @JvmStatic fun createTextBitmap(size: Float, color: Int, context: android.content.Context, typeface: android.graphics.Typeface?, text: String): android.graphics.Bitmap =
        textBitmap(context, text, size, color, typeface)
    /** One line of [text] at 28 dp. */
    @JvmStatic fun createLabelBitmap(context: android.content.Context, text: String, color: Int, typeface: android.graphics.Typeface?): android.graphics.Bitmap =
        textBitmap(context, text, 28f, color, typeface)
    /**
     * This overload takes (start, end, alpha, corner, w, h, density), while the three-argument one
     * takes alpha first.
     */
    @JvmStatic fun createGradientBitmap(start: Int, end: Int, alpha: Float, cornerRadius: Float, w: Int, h: Int, density: Float): android.graphics.Bitmap =
        createRoundedGradientBitmap(start, end, alpha, cornerRadius, w, h, density)
    /** A 400 x 200 px gradient from [start] to [end] at [alpha], for views that scale and clip it. */
    @JvmStatic fun createGradientBitmap(alpha: Float, start: Int, end: Int): android.graphics.Bitmap = roundedGradient(400, 200, start, end, alpha, 0f)
    /**
     * The pattern switch and opacity go unchanged to render.createRoundedBitmapWithImage.
     */
    @JvmStatic fun createBackground(context: android.content.Context, start: Int, end: Int, radius: Float, useGradient: Boolean, showPattern: Boolean, patternOpacity: Float, w: Int, h: Int): android.graphics.Bitmap =
        render.createRoundedBitmapWithImage(context, start, end, radius, useGradient, showPattern, patternOpacity, w, h)
    @JvmStatic fun createUpgradeBannerAsset(context: android.content.Context, w: Int, h: Int): android.graphics.Bitmap = upgradeBanner(context, w, h)
    /**
     * Like the other draw functions below, this passes every argument in the same order to the
     * matching drawing function.
     */
    @JvmStatic fun drawDualPanel(
        context: android.content.Context, widthPx: Int, heightPx: Int, prev: PrayerImageInfo, next: PrayerImageInfo,
        typeface: android.graphics.Typeface?, showPrev: Boolean, use12h: Boolean, numberFormat: String, clockColorTop: Int,
        clockColorBot: Int, nameColor: Int, backgroundColor: Int, radius: Float, clockSize: Float, showImages: Boolean, imageAlpha: Int
    ): android.graphics.Bitmap = dualPanel(context, widthPx, heightPx, prev, next, typeface, showPrev, use12h, numberFormat,
        clockColorTop, clockColorBot, nameColor, backgroundColor, radius, clockSize, showImages, imageAlpha)
    @JvmStatic fun drawPrayerGrid(
        context: android.content.Context, widthPx: Int, heightPx: Int, next: NextPrayerProgress, fajr: String, sunrise: String,
        dhuhr: String, asr: String, maghrib: String, isha: String, use12h: Boolean, numberFormat: String,
        typeface: android.graphics.Typeface?, backgroundColor: Int, backgroundOpacity: Float, progressBgColor: Int,
        progressFgColor: Int, dividerColor: Int, nextBoxBgColor: Int, subTextColor: Int, dayNameColor: Int, countdownColor: Int,
        headerTextColor: Int, headerSubTextColor: Int, nextBoxTextColor: Int, highlightColor: Int, cornerRadiusPx: Float,
        showCountdown: Boolean, countdownTitle: String, highlightNextPrayer: Boolean, showDayName: Boolean,
        nameFontSize: Float, timeFontSize: Float
    ): android.graphics.Bitmap = prayerGrid(context, widthPx, heightPx, next, listOf(fajr, sunrise, dhuhr, asr, maghrib, isha),
        use12h, numberFormat, typeface, backgroundColor, backgroundOpacity, progressBgColor, progressFgColor, dividerColor,
        nextBoxBgColor, subTextColor, dayNameColor, countdownColor, headerTextColor, headerSubTextColor, nextBoxTextColor,
        highlightColor, cornerRadiusPx, showCountdown, countdownTitle, highlightNextPrayer, showDayName, nameFontSize, timeFontSize)
    @JvmStatic fun drawPrayerList(
        context: android.content.Context, targetWidthPx: Int, targetHeightPx: Int, times: Map<String, String>, nextPrayer: String,
        typeface: android.graphics.Typeface?, use12h: Boolean, numberFormat: String, enableBg: Boolean, bgColor: Int, bgAlpha: Float,
        enableGradient: Boolean, cornerRadius: Float, textColor: Int, circleColor: Int, textSize: Float, nameSize: Float
    ): android.graphics.Bitmap = prayerListFromMap(context, targetWidthPx, targetHeightPx, times, nextPrayer, typeface, use12h,
        numberFormat, enableBg, bgColor, bgAlpha, enableGradient, cornerRadius, textColor, circleColor, textSize, nameSize)
    @JvmStatic fun drawPrayerList(
        context: android.content.Context, w: Int, h: Int, entries: List<Triple<String, String, String>>, nextKey: String,
        nextName: String, nextRaw: String, remainingText: String, showCount: Boolean, showIcons: Boolean,
        typeface: android.graphics.Typeface?, use12h: Boolean, numberFormat: String, headerSize: Float, nameSize: Float,
        timeSize: Float, cornerRadius: Float, bgColor: Int, rowBg: Int, rowNextBg: Int, textColor: Int, nextTextColor: Int,
        headerTextColor: Int
    ): android.graphics.Bitmap = prayerListRows(context, w, h, entries, nextKey, nextName, nextRaw, remainingText, showCount,
        showIcons, typeface, use12h, numberFormat, headerSize, nameSize, timeSize, cornerRadius, bgColor, rowBg, rowNextBg,
        textColor, nextTextColor, headerTextColor)
    @JvmStatic fun drawSalahCard(
        context: android.content.Context, widthPx: Int, heightPx: Int, state: PrayerState, typeface: android.graphics.Typeface?,
        use12h: Boolean, numberFormat: String, cornerRadius: Float, gap: Float, padding: Float, nameSize: Float, timeSize: Float,
        prevNameSize: Float, prevTimeSize: Float, gradAngle: String, watermarkAlpha: Float, nameColor: Int, timeColor: Int,
        showPrev: Boolean, gradStartArray: List<Int>, gradEndArray: List<Int>, prevDimAlpha: Float
    ): android.graphics.Bitmap = salahCard(context, widthPx, heightPx, state, typeface, use12h, numberFormat, cornerRadius, gap,
        padding, nameSize, timeSize, prevNameSize, prevTimeSize, gradAngle, watermarkAlpha, nameColor, timeColor, showPrev,
        gradStartArray, gradEndArray, prevDimAlpha)
    @JvmStatic fun drawStatTile(
        context: android.content.Context, w: Int, h: Int, name: String, time: String, isNext: Boolean, cardBg: Int, cardNextBg: Int,
        textColor: Int, nextTextColor: Int, iconRes: Int, symbolRes: Int, typeface: android.graphics.Typeface?, nameSize: Float,
        timeSize: Float, radius: Float
    ): android.graphics.Bitmap = statTile(context, w, h, name, time, isNext, cardBg, cardNextBg, textColor, nextTextColor,
        iconRes, symbolRes, typeface, nameSize, timeSize, radius)
    @JvmStatic fun drawTimelineBitmap(
        context: android.content.Context, w: Int, h: Int, times: List<Pair<String, String>>, labels: List<String>, activeIdx: Int,
        progress: Float, typeface: android.graphics.Typeface?, use12h: Boolean, numberFormat: String, nameSize: Float,
        timeSize: Float, lineThickness: Float, dotRadius: Float, cornerRadius: Float, padding: Float, bgColor: Int, lineColor: Int,
        lineFillColor: Int, normalDotColor: Int, activeDotColor: Int, dotBorderColor: Int, normalNameColor: Int,
        normalTimeColor: Int, activeNameColor: Int, activeTimeColor: Int, activeBgColor: Int, showLine: Boolean, dotStyle: String?
    ): android.graphics.Bitmap = timelineBitmap(context, w, h, times, labels, activeIdx, progress, typeface, use12h, numberFormat,
        nameSize, timeSize, lineThickness, dotRadius, cornerRadius, padding, bgColor, lineColor, lineFillColor, normalDotColor,
        activeDotColor, dotBorderColor, normalNameColor, normalTimeColor, activeNameColor, activeTimeColor, activeBgColor,
        showLine, dotStyle)

    // Redraw every placed widget of one prayer provider.
    @JvmStatic fun updateAllPrayerWidgets(context: android.content.Context) {
        // The preferences are opened once and passed to every widget's update; this provider takes
        // (context, manager, id, prefs), unlike the (id, manager, context) of the others.
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", android.content.Context.MODE_PRIVATE)
        eachWidget(context, com.bravovel.widget.PrayerWidgetProvider::class.java) { id, m -> com.bravovel.widget.PrayerWidgetProvider.updateWidget(context, m, id, prefs) }
    }
    @JvmStatic fun updateAllWidgets(context: android.content.Context) {
        // updateWidget is an instance method of PrayerGridWidgetProviderr, so one instance serves
        // all ids; PrayerGridWidgetProvider is redrawn separately by updateGridWidget.
        val provider = com.bravovel.widget.PrayerGridWidgetProviderr()
        eachWidget(context, com.bravovel.widget.PrayerGridWidgetProviderr::class.java) { id, m -> provider.updateWidget(id, m, context) }
    }
    /**
     * Each updater from here down redraws one provider's widgets through eachWidget, calling that
     * provider's updateWidget with (id, manager, context).
     */
    @JvmStatic fun updateDualWidget(context: android.content.Context) =
        eachWidget(context, com.bravovel.widget.PrayerWidgetDualProvider::class.java) { id, m -> com.bravovel.widget.PrayerWidgetDualProvider.updateWidget(id, m, context) }
    @JvmStatic fun updateFullWidget(context: android.content.Context) =
        eachWidget(context, com.bravovel.widget.PrayerFullWidgetProvider::class.java) { id, m -> com.bravovel.widget.PrayerFullWidgetProvider.updateWidget(id, m, context) }
    @JvmStatic fun updateGridWidget(context: android.content.Context) =
        eachWidget(context, com.bravovel.widget.PrayerGridWidgetProvider::class.java) { id, m -> com.bravovel.widget.PrayerGridWidgetProvider.updateWidget(id, m, context) }
    @JvmStatic fun updateGridWidgets(context: android.content.Context) =
        eachWidget(context, com.bravovel.widget.PrayerWidgetGridProvider::class.java) { id, m -> com.bravovel.widget.PrayerWidgetGridProvider.updateWidget(id, m, context) }
    @JvmStatic fun updateListWidgets(context: android.content.Context) =
        eachWidget(context, com.bravovel.widget.PrayerWidgetListProvider::class.java) { id, m -> com.bravovel.widget.PrayerWidgetListProvider.updateWidget(id, m, context) }
    @JvmStatic fun updateNextOnlyWidgets(context: android.content.Context) =
        eachWidget(context, com.bravovel.widget.PrayerNextOnlyWidgetProvider::class.java) { id, m -> com.bravovel.widget.PrayerNextOnlyWidgetProvider.updateWidget(id, m, context) }
    @JvmStatic fun updatePrayerWidgetG(context: android.content.Context) =
        eachWidget(context, com.bravovel.widget.PrayerWidgetGProvider::class.java) { id, m -> com.bravovel.widget.PrayerWidgetGProvider.updateWidget(id, m, context) }
    @JvmStatic fun updateRowWidgets(context: android.content.Context) =
        eachWidget(context, com.bravovel.widget.PrayerRowWidgetProvider::class.java) { id, m -> com.bravovel.widget.PrayerRowWidgetProvider.updateWidget(id, m, context) }
    @JvmStatic fun updateSalahCardWidgets(context: android.content.Context) =
        eachWidget(context, com.bravovel.widget.SalahCardWidgetProvider::class.java) { id, m -> com.bravovel.widget.SalahCardWidgetProvider.updateWidget(id, m, context) }
    @JvmStatic fun updateTimelineWidgets(context: android.content.Context) =
        eachWidget(context, com.bravovel.widget.PrayerTimelineWidgetProvider::class.java) { id, m -> com.bravovel.widget.PrayerTimelineWidgetProvider.updateWidget(id, m, context) }


    // ---- weather, device and app widgets ----

    fun asFloatFallback(value: Any?, def: Float): Float = app.calendar.WidgetUtils.toFloat(value, def)
    /**
     * Aliases of the WidgetUtils readers, the same calls as the WeatherWidgetRenderer ones.
     */
    fun objectToFloatOrDefault(value: Any?, def: Float): Float = app.calendar.WidgetUtils.toFloat(value, def)
    fun parseHexOrKeep2(def: Int, hex: String?): Int = app.calendar.WidgetUtils.parseHexOrDefault(def, hex)
    /**
     * No number-format setting is consulted; the text always goes through
     * WidgetUtils.toArabicDigits.
     */
    fun localizeDigits(text: String): String = app.calendar.WidgetUtils.toArabicDigits(text)

    /** Redraws every placed PrayerWeatherWidgetProvider. */
    fun updateWeatherWidgets(context: android.content.Context) =
        WeatherWidgetRenderer.forEachWidget(context, com.bravovel.widget.PrayerWeatherWidgetProvider::class.java) { id, m ->
            com.bravovel.widget.PrayerWeatherWidgetProvider.updateWidget(id, m, context)
        }

    /** One centred line of text (size in sp). */
    fun createCenteredTextBitmap(sizeSp: Float, color: Int, context: android.content.Context, typeface: android.graphics.Typeface?, text: String): android.graphics.Bitmap =
        WeatherWidgetRenderer.drawText(context, text, color, sizeSp, typeface, false)

    /**
     * One line of text aligned by [align]; [isCenter] centres it vertically, otherwise it sits on
     * the bottom edge.
     */
    fun createAlignedTextBitmap(context: android.content.Context, text: String, color: Int, sizeSp: Float, typeface: android.graphics.Typeface?, isCenter: Boolean, align: android.graphics.Paint.Align): android.graphics.Bitmap {
        // The centred case reuses WeatherWidgetRenderer.drawText; the rest repeats its sizing and
        // changes only the baseline.
        if (isCenter) return WeatherWidgetRenderer.drawText(context, text, color, sizeSp, typeface, false, align)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; textAlign = align; this.typeface = typeface ?: android.graphics.Typeface.DEFAULT
            textSize = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, sizeSp, context.resources.displayMetrics)
        }
        // The same padding rule as drawText: 20% of the pixel text size plus 2 px.
        val pad = (paint.textSize * 0.2f).toInt() + 2
        val w = maxOf(1, kotlin.math.ceil(paint.measureText(text)).toInt() + 2 * pad)
        val h = maxOf(1, kotlin.math.ceil(paint.descent() - paint.ascent()).toInt() + pad)
        val bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        val x = when (align) { android.graphics.Paint.Align.LEFT -> pad.toFloat(); android.graphics.Paint.Align.RIGHT -> (w - pad).toFloat(); else -> w / 2f }
        // A baseline at h - descent puts the descenders on the bottom edge, so all the padding
        // lies above the text; e.g. h 61, descent 10 gives baseline 51.
        android.graphics.Canvas(bitmap).drawText(text, x, h - paint.descent(), paint)
        return bitmap
    }

    /** A rounded progress bar: a faint track of [color] and [progress] (0..1) of it filled. */
    fun createProgressBarBitmap(progress: Float, radius: Float, color: Int): android.graphics.Bitmap {
        // Always 600 × 36 px and scaled by the view, so radius is in these bitmap pixels.
        val w = 600; val h = 36
        val bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        // The radius is capped at 18 px, half the height, so the ends are at most semicircles.
        val r = radius.coerceIn(0f, h / 2f)
        val track = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            // The track keeps the colour's RGB at alpha 60 of 255.
            this.color = android.graphics.Color.argb(60, android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color))
        }
        canvas.drawRoundRect(android.graphics.RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, track)
        val p = progress.coerceIn(0f, 1f)
        // Zero progress draws no fill; e.g. 0.25 fills 150 of the 600 px.
        if (p > 0f) canvas.drawRoundRect(android.graphics.RectF(0f, 0f, w * p, h.toFloat()), r, r, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
        return bitmap
    }

    /** A bar of five segments (the spans between the six times); [progress] (0..1) of its length is filled. */
    fun createSegmentedBarBitmap(width: Int, heightDp: Float, density: Float, progress: Float, bgColor: Int, fillColor: Int): android.graphics.Bitmap {
        // The height is dp times density, at least 1 px.
        val w = maxOf(1, width); val h = maxOf(1, (heightDp * density).toInt())
        val bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val segments = 5
        // The gap between segments equals the bar height; e.g. width 500, h 10 gives segW = (500 -
        // 40) / 5 = 92.
        val gap = h.toFloat()
        val segW = (w - gap * (segments - 1)) / segments
        // filledTo is measured over the whole width, gaps included; e.g. 0.5 on that bar reaches
        // 250 px, filling segments 0 and 1 (0–92, 102–194) and segment 2 from 204 to 250.
        val filledTo = w * progress.coerceIn(0f, 1f)
        val bg = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = bgColor }
        val fg = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = fillColor }
        for (i in 0 until segments) {
            val left = i * (segW + gap)
            val rect = android.graphics.RectF(left, 0f, left + segW, h.toFloat())
            canvas.drawRoundRect(rect, h / 2f, h / 2f, bg)
            // Each fill stops at its own segment's right end, so the gaps stay unpainted.
            if (filledTo > left) canvas.drawRoundRect(android.graphics.RectF(left, 0f, minOf(left + segW, filledTo), h.toFloat()), h / 2f, h / 2f, fg)
        }
        return bitmap
    }

    /** The locked picture shown instead of a premium widget: a dark card asking to upgrade. */
    fun createUpgradeBannerLegacy(context: android.content.Context, width: Int, height: Int): android.graphics.Bitmap {
        // Unlike createUpgradeBannerTypeface there is no minimum size and no custom font; text
        // sizes follow the height (20% and 13%).
        val w = maxOf(1, width); val h = maxOf(1, height)
        val bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        // The corner radius is 12% of the shorter side.
        val r = minOf(w, h) * 0.12f
        canvas.drawRoundRect(android.graphics.RectF(0f, 0f, w.toFloat(), h.toFloat()), r, r, android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = 0xE6151522.toInt() })
        val title = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFFC107.toInt(); textSize = h * 0.2f; textAlign = android.graphics.Paint.Align.CENTER; isFakeBoldText = true
        }
        val sub = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE; textSize = h * 0.13f; textAlign = android.graphics.Paint.Align.CENTER
        }
        // Both lines are centred horizontally, with baselines at 45% and 72% of the height.
        canvas.drawText("ميزة للمشتركين", w / 2f, h * 0.45f, title)
        canvas.drawText("اضغط للترقية وفتح هذه الأداة", w / 2f, h * 0.72f, sub)
        return bitmap
    }

    /** Key ("fajr", "sunrise", …) of the first of the six "HH:mm" times still ahead today, else "fajr". */
    fun findNextPrayerName(fajr: String, sunrise: String, dhuhr: String, asr: String, maghrib: String, isha: String): String {
        // Minutes since midnight from the local clock.
        val now = java.util.Calendar.getInstance().let { it.get(java.util.Calendar.HOUR_OF_DAY) * 60 + it.get(java.util.Calendar.MINUTE) }
        val times = listOf("fajr" to fajr, "sunrise" to sunrise, "dhuhr" to dhuhr, "asr" to asr, "maghrib" to maghrib, "isha" to isha)
        for ((key, time) in times) {
            // Each time is split on ':', and only the first two characters after the colon count,
            // so "05:30 AM" still reads as 5:30; entries that do not parse are skipped.
            val parts = time.trim().split(":")
            val minutes = (parts.getOrNull(0)?.trim()?.toIntOrNull() ?: continue) * 60 + (parts.getOrNull(1)?.trim()?.take(2)?.toIntOrNull() ?: continue)
            // Strictly greater: a prayer at exactly the current minute counts as passed.
            if (minutes > now) return key
        }
        // After the day's last time, or when nothing parses, the result wraps to fajr.
        return "fajr"
    }

    /** "HH:mm" (24 h) as 12-hour "hh:mm" with ص (AM) or م (PM); anything else is returned as is. */
    fun toAmPmLabel(time: String): String {
        val parts = time.trim().split(":")
        // A non-numeric hour or minute returns the input unchanged.
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return time
        val m = parts.getOrNull(1)?.take(2)?.toIntOrNull() ?: return time
        // Out-of-range values also return the input unchanged.
        if (h !in 0..23 || m !in 0..59) return time
        // 0 and 12 both become 12; e.g. "13:05" gives "01:05 م" and "00:40" gives "12:40 ص".
        val h12 = if (h % 12 == 0) 12 else h % 12
        // Locale.US keeps the digits ASCII.
        return String.format(java.util.Locale.US, "%02d:%02d %s", h12, m, if (h < 12) "ص" else "م")
    }

    /** (used percent, total bytes) of the data partition, from StatFs. */
    fun storageUsage(): Pair<Int, Long> {
        // Used space counts everything not available to apps, so blocks reserved by the system
        // count as used.
        val stat = android.os.StatFs(android.os.Environment.getDataDirectory().path)
        val total = stat.totalBytes
        val used = total - stat.availableBytes
        // Integer math truncates, e.g. 63.9% gives 63; a zero total gives 0% instead of dividing
        // by zero.
        return (if (total > 0) (used * 100 / total).toInt().coerceIn(0, 100) else 0) to total
    }

    /** A ring gauge filled to [usedPercent], with the percent and "التخزين" in the middle. */
    fun createGaugeBitmap(usedPercent: Int, typeface: android.graphics.Typeface?, sizePx: Int, heightPx: Int, context: android.content.Context): android.graphics.Bitmap {
        val w = maxOf(1, sizePx); val h = maxOf(1, heightPx)
        val bitmap = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        // The stroke is 9% of the shorter side, and the radius leaves one stroke of margin so the
        // ring stays inside the bitmap.
        val stroke = minOf(w, h) * 0.09f
        val radius = minOf(w, h) / 2f - stroke
        val cx = w / 2f; val cy = h / 2f
        val oval = android.graphics.RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        val pct = usedPercent.coerceIn(0, 100)
        val track = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            style = android.graphics.Paint.Style.STROKE; strokeWidth = stroke; color = android.graphics.Color.argb(60, 255, 255, 255)
        }
        val arc = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            style = android.graphics.Paint.Style.STROKE; strokeWidth = stroke; strokeCap = android.graphics.Paint.Cap.ROUND
            // The colour changes at 90 and 70 percent.
            color = when { pct >= 90 -> 0xFFFF5252.toInt(); pct >= 70 -> 0xFFFFB300.toInt(); else -> 0xFF4FC3F7.toInt() }
        }
        // Angles run clockwise from 3 o'clock, so the track starts at 135° and spans 270° with the
        // open quarter at the bottom; the coloured arc sweeps 270 × pct / 100, e.g. 40% gives
        // 108°.
        canvas.drawArc(oval, 135f, 270f, false, track)
        canvas.drawArc(oval, 135f, 270f * pct / 100f, false, arc)
        val text = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE; textAlign = android.graphics.Paint.Align.CENTER
            this.typeface = typeface ?: android.graphics.Typeface.DEFAULT_BOLD; textSize = radius * 0.5f
        }
        // Sizes and offsets follow the radius: the percent sits just below the centre, and the
        // label lower in a smaller, fainter paint.
        canvas.drawText("$pct%", cx, cy + radius * 0.15f, text)
        text.textSize = radius * 0.25f; text.color = android.graphics.Color.argb(200, 255, 255, 255)
        canvas.drawText("التخزين", cx, cy + radius * 0.6f, text)
        return bitmap
    }

    /** (percent 0..100, charging) of the phone battery. */
    fun getBatteryStatus(context: android.content.Context): Pair<Int, Boolean> =
        WidgetRenderer.getBatteryLevel(context).coerceAtLeast(0) to WidgetRenderer.isCharging(context)

    /** "Manufacturer Model", without the manufacturer when the model already starts with it. */
    fun getDeviceModelName(): String {
        // Only the first letter is upper-cased; e.g. maker "acme" with model "Acme X1" gives "Acme
        // X1", and with model "X1" gives "Acme X1".
        val maker = android.os.Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
        val model = android.os.Build.MODEL.orEmpty()
        // trim drops the trailing space when the model is empty.
        return if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model".trim()
    }

    /** (used, total) memory in bytes, from ActivityManager.MemoryInfo. */
    fun getMemoryUsage(context: android.content.Context): Pair<Long, Long> {
        // totalMem and availMem come from one MemoryInfo snapshot, and their difference is clamped
        // at 0.
        val am = context.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        val info = android.app.ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        return (info.totalMem - info.availMem).coerceAtLeast(0L) to info.totalMem
    }

    /** Bytes as gigabytes with one decimal, e.g. "12.5 GB". */
    fun formatGigabytes(bytes: Long): String =
        String.format(java.util.Locale.US, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))

    // ---- football and text widgets ----
    /** Settings file the Flutter home_widget plugin writes. */
    @JvmStatic
    fun getWidgetPreferences(context: android.content.Context): android.content.SharedPreferences =
        context.getSharedPreferences("HomeWidgetPreferences", android.content.Context.MODE_PRIVATE)

    /** A stored "AARRGGBB" hex colour, else [default]. */
    @JvmStatic
    fun parseHexLiteral(default: Int, hex: String?): Int = app.calendar.WidgetUtils.parseHexOrDefault(default, hex)

    /** A stored number of any type as Float (see WidgetUtils.toFloat), else [default]. */
    @JvmStatic
    fun toFloat2(value: Any?, default: Float): Float = app.calendar.WidgetUtils.toFloat(value, default)

    /**
     * [text] at [sizeSp] in [color], centred; wrapped to [maxWidthPx] when that is positive, else on
     * one line as wide as the text.
     */
    @JvmStatic
    fun createWrappedTextBitmap(
        context: android.content.Context, text: String, color: Int, sizeSp: Float,
        typeface: android.graphics.Typeface?, maxWidthPx: Float
    ): android.graphics.Bitmap {
        // StaticLayout takes a TextPaint; the typeface is passed on as given, null included.
        val paint = android.text.TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.typeface = typeface
            textSize = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, sizeSp, context.resources.displayMetrics)
        }
        // A non-positive maxWidthPx means one line as wide as the text plus 4 px; otherwise the
        // given width is both the wrap width and the bitmap width.
        val width = (if (maxWidthPx > 0f) maxWidthPx else paint.measureText(text) + 4f).toInt().coerceAtLeast(1)
        // StaticLayout breaks the text into lines within the width and centres each one; its
        // height sets the bitmap height.
        val layout = android.text.StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(android.text.Layout.Alignment.ALIGN_CENTER).build()
        val bmp = android.graphics.Bitmap.createBitmap(width, layout.height.coerceAtLeast(1), android.graphics.Bitmap.Config.ARGB_8888)
        layout.draw(android.graphics.Canvas(bmp))
        return bmp
    }

    /** Redraws every placed tasbih widget through its provider's onUpdate. */
    @JvmStatic
    fun updateTasbihWidgets(context: android.content.Context) {
        // Unlike the other updaters, this runs on the calling thread and goes through the
        // provider's onUpdate, and only when at least one widget is placed.
        val mgr = android.appwidget.AppWidgetManager.getInstance(context)
        val ids = app.log.WidgetHelpers.getWidgetIds(context, com.bravovel.widget.TasbihWidgetProvider::class.java, mgr)
        // A new provider instance is made just to run onUpdate with all the ids at once.
        if (ids.isNotEmpty()) com.bravovel.widget.TasbihWidgetProvider().onUpdate(context, mgr, ids)
    }

    // ---- parts no job reaches ----
}
