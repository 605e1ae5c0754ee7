package app.calendar

import android.content.Context

/**
 * The sets of Hijri month pictures a widget can show, each a family of drawables named by a prefix
 * and the month number (1..12): "simple" (month1..month12) and "brand" (brandmonth_1..brandmonth_12).
 */
object MonthImageSets {
    private val prefixes = mapOf("simple" to "month", "brand" to "brandmonth_")

    /** The stored set name, trimmed and lower-cased; null, blank or unknown names give "simple". */
    fun normalizeSet(name: String?): String {
        val key = name?.trim()?.lowercase() ?: return "simple"
        return if (key in prefixes) key else "simple"
    }

    /** The drawable for [month] (1..12) in [set], or [fallbackRes] when the app has none by that name. */
    fun resolveMonthImage(context: Context, month: Int, set: String, fallbackRes: Int): Int {
        if (month !in 1..12) return fallbackRes
        val prefix = prefixes[normalizeSet(set)] ?: return fallbackRes
        val id = context.resources.getIdentifier("$prefix$month", "drawable", context.packageName)
        return if (id != 0) id else fallbackRes
    }
}
