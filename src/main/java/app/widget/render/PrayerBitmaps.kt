/*
 * Turns the saved prayer times into next-prayer state and into the bitmaps of the prayer widgets.
 * The search functions each read the clock once through nowMinutesOfDay and pass that minute to
 * nextPrayerIndexOf and currentPrayerIndexOf. The renderers then take those results with sizes and
 * colours and draw onto a new ARGB_8888 bitmap using drawCard, textPaint, fitText, drawCentered
 * and tintedDrawable. Widths and heights are pixels, while font sizes, radii and paddings are dp
 * multiplied by the display density. Rows and columns run from right to left, so the first prayer
 * or entry sits at the right edge.
 */
package app.widget.render

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

// Prayer searches and bitmaps behind the prayer members of WidgetBitmaps.

private fun shown(raw: String, use12h: Boolean, numberFormat: String?): String =
    localizedDigits(if (use12h) to12HourText(raw) else raw, numberFormat)

/**
 * Each side is raised to at least 1 because Bitmap.createBitmap throws on a zero or negative size;
 * a 0 x 40 request gives a 1 x 40 bitmap.
 */
private fun newBitmap(w: Int, h: Int) = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)

/** Seconds as "HH:MM:SS" (negative counts as 0). */
internal fun countdownText(seconds: Long): String {
    val s = seconds.coerceAtLeast(0)
    // Hours are not wrapped at 24 (90000 seconds gives "25:00:00"). Locale.US keeps the digits
    // Western so that localizedDigits can convert them later.
    return String.format(java.util.Locale.US, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
}

/** The five prayers as entries for the dual panel, each with its Arabic name and image index. */
internal fun prayerImageEntries(fajr: String, dhuhr: String, asr: String, maghrib: String, isha: String): List<PrayerImageInfo> =
    listOf(fajr, dhuhr, asr, maghrib, isha).mapIndexed { i, raw ->
        PrayerImageInfo(PRAYER_KEYS_FIVE[i], prayerNameAr(PRAYER_KEYS_FIVE[i]), raw, PRAYER_KEYS_WITH_SUNRISE.indexOf(PRAYER_KEYS_FIVE[i]) + 1)
    }

/** The prayer now running and the next one among [entries] (after the last, the first of tomorrow). */
internal fun prevAndNext(entries: List<PrayerImageInfo>): Pair<PrayerImageInfo, PrayerImageInfo> {
    val times = entries.map { it.rawTime }
    // The clock is read once so both searches use the same minute. With times 05:00..19:30 and now
    // 04:00, the current prayer is isha (the last valid time) and the next is fajr.
    val now = nowMinutesOfDay()
    return entries[currentPrayerIndexOf(times, now)] to entries[nextPrayerIndexOf(times, now)]
}

/** The next of the six times (sunrise included) with minutes left, minutes passed and the interval length. */
internal fun nextPrayerProgressOf(times6: List<String>): NextPrayerProgress {
    val now = nowMinutesOfDay()
    // This must use the same now as the current-prayer search; a minute tick between two reads
    // could make the two indices disagree.
    val next = nextPrayerIndexOf(times6, now)
    val prev = currentPrayerIndexOf(times6, now)
    val raw = times6[next]
    val nextMin = prayerMinutesOf(raw)
    val prevMin = prayerMinutesOf(times6[prev])
    // When dhuhr is 12:00, asr is 15:30 and now is 14:00, rem is 90 and total is 210, so elapsed
    // is 120. An unreadable time gives 0 for rem and total, and elapsed is then clamped to 0.
    val rem = if (nextMin != null) minutesUntil(raw, now) else 0
    val total = if (nextMin != null && prevMin != null) minutesForward(prevMin, nextMin) else 0
    val key = PRAYER_KEYS_WITH_SUNRISE[next]
    return NextPrayerProgress(key, prayerNameAr(key), raw, rem, (total - rem).coerceIn(0, total), total)
}

/**
 * The prayer the row widget counts down to, and whether it is in its iqama wait: between a
 * prayer's adhan and adhan plus its iqama offset ([IqamaTimes.getIqamaOffset]) that prayer is
 * kept with true; otherwise the next prayer (after isha, tomorrow's fajr) with false.
 */
internal fun currentPrayerWithIqama(prefs: SharedPreferences, style: String, times5: List<String>): Pair<String, Boolean> {
    val now = nowMinutesOfDay()
    // Prayers are checked fajr first, and the first one whose wait contains now wins. Unreadable
    // times are skipped.
    for ((i, raw) in times5.withIndex()) {
        val t = prayerMinutesOf(raw) ?: continue
        val offset = IqamaTimes.getIqamaOffset(prefs, PRAYER_KEYS_FIVE[i], style)
        // The difference is taken modulo a day so a wait can cross midnight. Isha at 23:50 with a
        // 20-minute offset and now 00:05 gives since = 15, which is under 20, so isha is kept. An
        // offset of 0 or less never matches.
        val since = ((now - t) % 1440 + 1440) % 1440
        if (since < offset) return PRAYER_KEYS_FIVE[i] to true
    }
    // This is reached only when no prayer is in its wait, and it falls back to the plain
    // next-prayer search over the five times.
    return PRAYER_KEYS_FIVE[nextPrayerIndexOf(times5, now)] to false
}

/** The last prayer before now and the next one (as indices into [times6]), with the times and minutes left. */
internal fun prayerStateOf(times6: List<String>): PrayerState {
    val now = nowMinutesOfDay()
    val next = nextPrayerIndexOf(times6, now)
    // rem is 0 only when the chosen time is unreadable, which happens when none of the six can be
    // read.
    val rem = if (prayerMinutesOf(times6[next]) != null) minutesUntil(times6[next], now) else 0
    return PrayerState(currentPrayerIndexOf(times6, now), next, times6, rem)
}

/** A card telling an unpaid user that the widget needs the premium version. */
internal fun upgradeBanner(context: Context, w: Int, h: Int): Bitmap = createTrialNoticeBitmap(context, w, h)

/**
 * The dual panel: the prayer now running and the next one side by side, each with its image
 * ("salah<index>"), name and time in a two-colour clock face.
 */
internal fun dualPanel(
    context: Context, w: Int, h: Int, prev: PrayerImageInfo, next: PrayerImageInfo, typeface: Typeface?, showPrev: Boolean,
    use12h: Boolean, numberFormat: String, clockTop: Int, clockBot: Int, nameColor: Int, bgColor: Int, radius: Float,
    clockSize: Float, showImages: Boolean, imageAlpha: Int
): Bitmap {
    // density scales only the dp inputs (radius, clockSize); w and h are already pixels.
    val d = context.resources.displayMetrics.density
    val bmp = newBitmap(w, h)
    val c = Canvas(bmp)
    c.drawCard(w, h, bgColor, radius * d)
    // Next is put first so that index 0 lands on the right. With w = 400 and two panels, panelW is
    // 200; next is centred at 300 and previous at 100.
    val panels = if (showPrev) listOf(next, prev) else listOf(next)
    val panelW = w.toFloat() / panels.size
    panels.forEachIndexed { i, info ->
        // Next on the right, previous on the left.
        val left = w - (i + 1) * panelW
        val cx = left + panelW / 2
        if (showImages) {
            // The image takes 60% of the smaller of the panel width and the height, centred in the
            // panel.
            val side = (minOf(panelW, h.toFloat()) * 0.6f).toInt()
            tintedDrawable(context, "salah${info.imgIndex}", side, side, nameColor, imageAlpha)?.let {
                c.drawBitmap(it, cx - side / 2f, (h - side) / 2f, null)
            }
        }
        val time = shown(info.rawTime ?: "--:--", use12h, numberFormat)
        val tp = textPaint(clockSize * d, clockTop, typeface)
        // The size must be fitted before the shader is built, because the gradient's span comes
        // from the final text size. It runs from the glyph top (baseline minus size) to the
        // baseline, and CLAMP holds the end colours beyond it.
        fitText(tp, time, panelW * 0.85f)
        tp.shader = LinearGradient(0f, h * 0.55f - tp.textSize, 0f, h * 0.55f, clockTop, clockBot, Shader.TileMode.CLAMP)
        c.drawCentered(time, cx, h * 0.55f, tp)
        val name = info.nameAr ?: ""
        // The name is sized at 14% of the height, then shrunk to 85% of the panel width.
        val np = textPaint(h * 0.14f, nameColor, typeface).also { fitText(it, name, panelW * 0.85f) }
        c.drawCentered(name, cx, h * 0.85f, np)
    }
    return bmp
}

/**
 * The G widget: a header with the weekday, the next prayer and its countdown box, a progress bar
 * through the current interval, and the six times in a row with the next one highlighted.
 */
internal fun prayerGrid(
    context: Context, w: Int, h: Int, next: NextPrayerProgress, times6: List<String>, use12h: Boolean, numberFormat: String,
    typeface: Typeface?, backgroundColor: Int, backgroundOpacity: Float, progressBgColor: Int, progressFgColor: Int,
    dividerColor: Int, nextBoxBgColor: Int, subTextColor: Int, dayNameColor: Int, countdownColor: Int,
    headerTextColor: Int, headerSubTextColor: Int, nextBoxTextColor: Int, highlightColor: Int, cornerRadiusPx: Float,
    showCountdown: Boolean, countdownTitle: String, highlightNextPrayer: Boolean, showDayName: Boolean,
    nameFontSize: Float, timeFontSize: Float
): Bitmap {
    val d = context.resources.displayMetrics.density
    val bmp = newBitmap(w, h)
    val c = Canvas(bmp)
    c.drawCard(w, h, withAlpha(backgroundColor, backgroundOpacity), cornerRadiusPx * d)
    val pad = 10f * d
    // The header takes the top 38% of the card, and the bar and the time row are placed below it.
    val headerH = h * 0.38f
    // Header: the next prayer on the right, the weekday and countdown on the left.
    val hp = textPaint(headerH * 0.45f, headerTextColor, typeface).apply { textAlign = Paint.Align.RIGHT }
    val title = "${next.name} ${shown(next.rawTime, use12h, numberFormat)}"
    // The title may use only the right half, which leaves the left half for the countdown box.
    fitText(hp, title, w * 0.5f)
    c.drawText(title, w - pad, pad + hp.textSize, hp)
    if (showDayName) {
        // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes DAY_NAMES_AR from 0.
        val day = DAY_NAMES_AR[java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) - 1]
        val dp = textPaint(headerH * 0.3f, dayNameColor, typeface).apply { textAlign = Paint.Align.RIGHT }
        c.drawText(day, w - pad, pad + hp.textSize + dp.textSize * 1.2f, dp)
    }
    if (showCountdown) {
        val rem = remainingTextOf(next.remainingMinutes, numberFormat)
        val tp = textPaint(headerH * 0.22f, headerSubTextColor, typeface)
        val cp = textPaint(headerH * 0.32f, countdownColor, typeface)
        fitText(tp, countdownTitle, w * 0.4f)
        fitText(cp, rem, w * 0.4f)
        // The box is as wide as the wider of its two lines plus a pad on each side, anchored at
        // the left and running down to the header's bottom.
        val boxW = maxOf(tp.measureText(countdownTitle), cp.measureText(rem)) + 2 * pad
        val box = RectF(pad, pad / 2, pad + boxW, headerH)
        // The fill uses nextBoxBgColor at a fixed 25% alpha, whatever alpha that colour had.
        c.drawRoundRect(box, 8 * d, 8 * d, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = withAlpha(nextBoxBgColor, 0.25f) })
        c.drawCentered(countdownTitle, box.centerX(), box.top + tp.textSize * 1.3f, tp)
        c.drawCentered(rem, box.centerX(), box.bottom - cp.textSize * 0.4f, cp)
    }
    val barTop = headerH + 6 * d
    // An interval of 0 minutes gives 0 instead of dividing by zero. Elapsed 120 of 210 fills about
    // 57% of the bar.
    val progress = if (next.totalMinutes > 0) next.elapsedMinutes.toFloat() / next.totalMinutes else 0f
    c.drawProgressBar(RectF(pad, barTop, w - pad, barTop + 4 * d), progress, progressBgColor, progressFgColor)
    // Row of the six times, fajr on the right.
    val top = barTop + 10 * d
    val colW = (w - 2 * pad) / times6.size
    val divider = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dividerColor; strokeWidth = d }
    for ((i, raw) in times6.withIndex()) {
        val key = PRAYER_KEYS_WITH_SUNRISE[i]
        // Columns are laid out from the right, so column 0 (fajr) ends at w - pad.
        val left = w - pad - (i + 1) * colW
        // Highlighting needs both the flag and a key match. next.key comes from the six keys, so
        // sunrise can be highlighted too.
        val isNext = highlightNextPrayer && key == next.key
        if (isNext) {
            c.drawRoundRect(RectF(left + d, top, left + colW - d, h - pad), 8 * d, 8 * d, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = highlightColor })
        } else if (i > 0) c.drawLine(left + colW, top + 4 * d, left + colW, h - pad - 4 * d, divider)
        // If the text colour equals the highlight colour, the name would vanish on the highlight,
        // so white is used instead.
        val np = textPaint(nameFontSize * d * 0.6f, if (isNext) nextBoxTextColor.let { if (it == highlightColor) Color.WHITE else it } else subTextColor, typeface)
        val name = prayerNameAr(key)
        fitText(np, name, colW - 4 * d)
        val tp = textPaint(timeFontSize * d * 0.6f, if (isNext) Color.WHITE else headerTextColor, typeface)
        val t = shown(raw, use12h, numberFormat)
        fitText(tp, t, colW - 4 * d)
        // mid is the vertical centre of the area from the row top to the bottom pad. The name sits
        // just above it and the time one text height below.
        val mid = (top + h - pad) / 2
        c.drawCentered(name, left + colW / 2, mid - 2 * d, np)
        c.drawCentered(t, left + colW / 2, mid + tp.textSize, tp)
    }
    return bmp
}

/**
 * The grid widget's list: the six times (map keys fajr..isha) in rows, each with a circle marker,
 * the next prayer's marker filled, over an optional background (plain or gradient).
 */
internal fun prayerListFromMap(
    context: Context, w: Int, h: Int, times: Map<String, String>, nextPrayer: String, typeface: Typeface?, use12h: Boolean,
    numberFormat: String, enableBg: Boolean, bgColor: Int, bgAlpha: Float, enableGradient: Boolean, cornerRadius: Float,
    textColor: Int, circleColor: Int, textSize: Float, nameSize: Float
): Bitmap {
    val d = context.resources.displayMetrics.density
    val bmp = newBitmap(w, h)
    val c = Canvas(bmp)
    if (enableBg) {
        // The gradient runs vertically from bgColor to black. The plain background is first drawn
        // on its own bitmap, and either one is then composited at 0,0.
        val bg = if (enableGradient) roundedGradient(w, h, bgColor, Color.BLACK, bgAlpha, cornerRadius * d, vertical = true)
        else newBitmap(w, h).also { Canvas(it).drawCard(w, h, withAlpha(bgColor, bgAlpha), cornerRadius * d) }
        c.drawBitmap(bg, 0f, 0f, null)
    }
    // Only keys present in the map are drawn, in day order, and the columns widen to share the
    // width among them.
    val keys = PRAYER_KEYS_WITH_SUNRISE.filter { times.containsKey(it) }
    val pad = 8f * d
    // At least 1 keeps the division defined when the map has none of the keys; the loop then draws
    // nothing.
    val colW = (w - 2 * pad) / keys.size.coerceAtLeast(1)
    for ((i, key) in keys.withIndex()) {
        // Column centres run from the right: entry 0 sits at w - pad - colW / 2.
        val cx = w - pad - (i + 0.5f) * colW
        val isNext = key == nextPrayer
        // The marker radius is 12% of the smaller of the column width and the height. It is filled
        // for the next prayer and only outlined for the others.
        val r = minOf(colW, h.toFloat()) * 0.12f
        val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = circleColor; style = if (isNext) Paint.Style.FILL else Paint.Style.STROKE; strokeWidth = 1.5f * d
        }
        c.drawCircle(cx, h * 0.22f, r, circle)
        val np = textPaint(nameSize * d, textColor, typeface).also { fitText(it, prayerNameAr(key), colW - 4 * d) }
        c.drawCentered(prayerNameAr(key), cx, h * 0.58f, np)
        val t = shown(times[key] ?: "--:--", use12h, numberFormat)
        val tp = textPaint(textSize * d, textColor, typeface).also { fitText(it, t, colW - 4 * d) }
        // Only the next prayer's time is bolded, so its entry is marked by a filled circle and
        // bold digits.
        if (isNext) tp.isFakeBoldText = true
        c.drawCentered(t, cx, h * 0.85f, tp)
    }
    return bmp
}

/**
 * The list widget: a header with the next prayer, its time and (when [showCount]) the time left,
 * then one row per entry (key, Arabic name, time), the next prayer's row highlighted.
 */
internal fun prayerListRows(
    context: Context, w: Int, h: Int, entries: List<Triple<String, String, String>>, nextKey: String, nextName: String,
    nextRaw: String, remainingText: String, showCount: Boolean, showIcons: Boolean, typeface: Typeface?, use12h: Boolean,
    numberFormat: String, headerSize: Float, nameSize: Float, timeSize: Float, cornerRadius: Float, bgColor: Int,
    rowBg: Int, rowNextBg: Int, textColor: Int, nextTextColor: Int, headerTextColor: Int
): Bitmap {
    val d = context.resources.displayMetrics.density
    val bmp = newBitmap(w, h)
    val c = Canvas(bmp)
    c.drawCard(w, h, bgColor, cornerRadius * d)
    val pad = 8f * d
    val hp = textPaint(headerSize * d, headerTextColor, typeface).apply { textAlign = Paint.Align.RIGHT }
    val header = "$nextName ${shown(nextRaw, use12h, numberFormat)}"
    fitText(hp, header, w - 2 * pad)
    // y is the running baseline. It starts under the header and then moves down past the remaining
    // line and each row.
    var y = pad + hp.textSize
    c.drawText(header, w - pad, y, hp)
    if (showCount) {
        val rp = textPaint(headerSize * d * 0.5f, headerTextColor, typeface).apply { textAlign = Paint.Align.RIGHT }
        val rem = localizedDigits(remainingText, numberFormat)
        fitText(rp, rem, w - 2 * pad)
        y += rp.textSize * 1.3f
        c.drawText(rem, w - pad, y, rp)
    }
    y += pad / 2
    // The rows share the height left after the header equally. At least 1 avoids dividing by zero
    // for an empty list.
    val rowH = (h - y - pad) / entries.size.coerceAtLeast(1)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    for ((key, name, raw) in entries) {
        val isNext = key == nextKey
        fill.color = if (isNext) rowNextBg else rowBg
        // Each row is inset by one dp at the top and the bottom, which leaves a 2 dp gap between
        // neighbouring rows.
        val row = RectF(pad, y + d, w - pad, y + rowH - d)
        c.drawRoundRect(row, 6 * d, 6 * d, fill)
        val color = if (isNext) nextTextColor else textColor
        var nameRight = row.right - pad
        if (showIcons) {
            val side = (rowH * 0.6f).toInt()
            val idx = PRAYER_KEYS_WITH_SUNRISE.indexOf(key)
            tintedDrawable(context, "salah${idx + 1}", side, side, color)?.let {
                c.drawBitmap(it, nameRight - side, row.centerY() - side / 2f, null)
                // The name moves left of the icon only when the drawable was found, so a missing
                // icon leaves the name at the row's right pad.
                nameRight -= side + pad / 2
            }
        }
        // Both text sizes are capped at 60% of the row height, so thin rows shrink the text before
        // fitText narrows it further.
        val np = textPaint(minOf(nameSize * d, rowH * 0.6f), color, typeface).apply { textAlign = Paint.Align.RIGHT }
        fitText(np, name, w / 2f)
        // Adding a third of the text size to the row's centre puts the baseline so the digits look
        // vertically centred.
        c.drawText(name, nameRight, row.centerY() + np.textSize / 3, np)
        val tp = textPaint(minOf(timeSize * d, rowH * 0.6f), color, typeface)
        val t = shown(raw, use12h, numberFormat)
        fitText(tp, t, w / 2f - 2 * pad)
        // The time is left-aligned at the row's left pad and the name right-aligned, so the two
        // halves meet in the middle.
        c.drawText(t, row.left + pad, row.centerY() + tp.textSize / 3, tp)
        y += rowH
    }
    return bmp
}

/**
 * The salah card: the next prayer (from [state]) on a gradient of its own colours, with a
 * watermark of its image, and, when [showPrev], the previous prayer dimmed beside it.
 */
internal fun salahCard(
    context: Context, w: Int, h: Int, state: PrayerState, typeface: Typeface?, use12h: Boolean, numberFormat: String,
    cornerRadius: Float, gap: Float, padding: Float, nameSize: Float, timeSize: Float, prevNameSize: Float, prevTimeSize: Float,
    gradAngle: String, watermarkAlpha: Float, nameColor: Int, timeColor: Int, showPrev: Boolean,
    gradStartArray: List<Int>, gradEndArray: List<Int>, prevDimAlpha: Float
): Bitmap {
    val d = context.resources.displayMetrics.density
    val bmp = newBitmap(w, h)
    val c = Canvas(bmp)
    val times = state.times.map { it?.toString() ?: "--:--" }
    val gapPx = gap * d
    val pad = padding * d
    // With showPrev the next card takes 62% of the width after the gap. With w = 400, a gap of 8
    // dp and density 2, the next card is 238.08 px wide and the previous card 145.92 px.
    val nextW = if (showPrev) (w - gapPx) * 0.62f else w.toFloat()
    // idx picks the gradient colours, the watermark drawable "salah<idx + 1>" and the key for the
    // name, so all three follow the six-key order.
    fun card(left: Float, width: Float, idx: Int, nSize: Float, tSize: Float, alpha: Float) {
        val rect = RectF(left, 0f, left + width, h.toFloat())
        // An index past the colour lists falls back to dark grey and black.
        val start = gradStartArray.getOrElse(idx) { Color.DKGRAY }
        val end = gradEndArray.getOrElse(idx) { Color.BLACK }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // "vertical" spans the full height. Any other value runs across this card's own rect, so
        // each card gets its whole gradient.
        paint.shader = if (gradAngle == "vertical") LinearGradient(0f, 0f, 0f, h.toFloat(), start, end, Shader.TileMode.CLAMP)
        else LinearGradient(rect.left, 0f, rect.right, 0f, start, end, Shader.TileMode.CLAMP)
        paint.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        c.drawRoundRect(rect, cornerRadius * d, cornerRadius * d, paint)
        val side = (h * 0.8f).toInt()
        // The watermark's alpha is multiplied by the card's alpha. A watermark at 0.3 on a card
        // dimmed to 0.5 comes out at 38 of 255.
        tintedDrawable(context, "salah${idx + 1}", side, side, Color.WHITE, (watermarkAlpha * alpha * 255).toInt())?.let {
            c.drawBitmap(it, rect.left + pad, (h - side) / 2f, null)
        }
        val key = PRAYER_KEYS_WITH_SUNRISE.getOrElse(idx) { "fajr" }
        val name = prayerNameAr(key)
        val np = textPaint(nSize * d, nameColor, typeface).apply { textAlign = Paint.Align.RIGHT; this.alpha = (alpha * 255).toInt() }
        fitText(np, name, width - 2 * pad)
        val t = shown(times.getOrElse(idx) { "--:--" }, use12h, numberFormat)
        val tp = textPaint(tSize * d, timeColor, typeface).apply { textAlign = Paint.Align.RIGHT; this.alpha = (alpha * 255).toInt() }
        fitText(tp, t, width - 2 * pad)
        c.drawText(name, rect.right - pad, h * 0.42f, np)
        c.drawText(t, rect.right - pad, h * 0.42f + tp.textSize * 1.2f, tp)
    }
    // The next card is drawn at the right edge at full opacity. The dimmed card fills what is left
    // to the left of the gap.
    card(w - nextW, nextW, state.curIdx, nameSize, timeSize, 1f)
    if (showPrev) card(0f, w - nextW - gapPx, state.prevIdx, prevNameSize, prevTimeSize, prevDimAlpha)
    return bmp
}

/** A tile of the prayer grid: name and time over a card, the next prayer's card and text in their own colours, with its icons. */
internal fun statTile(
    context: Context, w: Int, h: Int, name: String, time: String, isNext: Boolean, cardBg: Int, cardNextBg: Int,
    textColor: Int, nextTextColor: Int, iconRes: Int, symbolRes: Int, typeface: Typeface?, nameSize: Float, timeSize: Float,
    radius: Float
): Bitmap {
    val d = context.resources.displayMetrics.density
    val bmp = newBitmap(w, h)
    val c = Canvas(bmp)
    c.drawCard(w, h, if (isNext) cardNextBg else cardBg, radius * d)
    val color = if (isNext) nextTextColor else textColor
    val pad = 8f * d
    // Each icon is a square 45% of the tile height, centred vertically.
    val side = (h * 0.45f).toInt().coerceAtLeast(1)
    var left = pad
    // Icons are laid out left to right from the pad. A 0 id or a drawable that fails to load is
    // skipped, and each icon drawn pushes left further in, which narrows the room for the text.
    for (res in listOf(iconRes, symbolRes)) {
        if (res == 0) continue
        val dr = try { context.resources.getDrawable(res, null) } catch (_: Exception) { null } ?: continue
        // mutate gives this drawable its own state, so setting the colour filter does not tint
        // other users of the same resource.
        dr.mutate()
        dr.colorFilter = android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN)
        dr.setBounds(left.toInt(), (h - side) / 2, left.toInt() + side, (h + side) / 2)
        dr.draw(c)
        left += side + pad / 2
    }
    val np = textPaint(nameSize * d, color, typeface).apply { textAlign = Paint.Align.RIGHT }
    // Name and time must fit between the last icon and the right pad.
    fitText(np, name, w - left - pad)
    val tp = textPaint(timeSize * d, color, typeface).apply { textAlign = Paint.Align.RIGHT; isFakeBoldText = isNext }
    fitText(tp, time, w - left - pad)
    c.drawText(name, w - pad, h * 0.45f, np)
    c.drawText(time, w - pad, h * 0.45f + tp.textSize * 1.15f, tp)
    return bmp
}

/**
 * The timeline: a line through one dot per prayer, filled up to the active prayer by [progress],
 * with each prayer's name and time, the active one on its own background.
 */
internal fun timelineBitmap(
    context: Context, w: Int, h: Int, times: List<Pair<String, String>>, labels: List<String>, activeIdx: Int, progress: Float,
    typeface: Typeface?, use12h: Boolean, numberFormat: String, nameSize: Float, timeSize: Float, lineThickness: Float,
    dotRadius: Float, cornerRadius: Float, padding: Float, bgColor: Int, lineColor: Int, lineFillColor: Int,
    normalDotColor: Int, activeDotColor: Int, dotBorderColor: Int, normalNameColor: Int, normalTimeColor: Int,
    activeNameColor: Int, activeTimeColor: Int, activeBgColor: Int, showLine: Boolean, dotStyle: String?
): Bitmap {
    val d = context.resources.displayMetrics.density
    val bmp = newBitmap(w, h)
    val c = Canvas(bmp)
    c.drawCard(w, h, bgColor, cornerRadius * d)
    val n = times.size.coerceAtLeast(1)
    val pad = padding * d
    // step is the gap between dots; a single dot gets 0 and sits at the right pad.
    val step = if (n > 1) (w - 2 * pad) / (n - 1) else 0f
    // Dots run from right to left. With w = 600, a pad of 20 and six times, step is 112 and x goes
    // 580, 468, ..., 20.
    val xs = List(n) { w - pad - it * step }
    val lineY = h * 0.45f
    val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = lineThickness * d; strokeCap = Paint.Cap.ROUND }
    if (showLine && n > 1) {
        lp.color = lineColor
        c.drawLine(xs.first(), lineY, xs.last(), lineY, lp)
        // Filled from the first prayer to the previous one, then part of the way to the active one.
        val prev = activeIdx - 1
        if (prev >= 0) {
            val endX = xs[prev] - step * progress.coerceIn(0f, 1f)
            lp.color = lineFillColor
            c.drawLine(xs.first(), lineY, endX, lineY, lp)
        }
    }
    // Each label column is one step wide, or the full inner width for a single dot.
    val colW = if (n > 1) step else w - 2 * pad
    for (i in 0 until n) {
        val active = i == activeIdx
        val x = xs[i]
        if (active) {
            val rect = RectF(x - colW / 2 + 2 * d, 4 * d, x + colW / 2 - 2 * d, h - 4 * d)
            c.drawRoundRect(rect, 8 * d, 8 * d, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = activeBgColor })
        }
        // The active dot is drawn 1.3 times larger. "square" draws squares, and any other style,
        // null included, draws circles.
        val r = dotRadius * d * (if (active) 1.3f else 1f)
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (active) activeDotColor else normalDotColor }
        if (dotStyle == "square") c.drawRect(x - r, lineY - r, x + r, lineY + r, dot) else c.drawCircle(x, lineY, r, dot)
        // The border is stroked after the fill, so it stays visible over the dot's own colour.
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = d; color = dotBorderColor }
        if (dotStyle == "square") c.drawRect(x - r, lineY - r, x + r, lineY + r, border) else c.drawCircle(x, lineY, r, border)
        // A missing label falls back to the Arabic name of the time's key.
        val name = labels.getOrElse(i) { prayerNameAr(times[i].first) }
        val np = textPaint(nameSize * d, if (active) activeNameColor else normalNameColor, typeface).also { fitText(it, name, colW - 4 * d) }
        c.drawCentered(name, x, lineY - r - 6 * d, np)
        val t = shown(times[i].second, use12h, numberFormat)
        val tp = textPaint(timeSize * d, if (active) activeTimeColor else normalTimeColor, typeface).also { fitText(it, t, colW - 4 * d) }
        // The name goes above the dot and the time below it, each 4–6 dp clear of the dot's edge.
        c.drawCentered(t, x, lineY + r + tp.textSize + 4 * d, tp)
    }
    return bmp
}
