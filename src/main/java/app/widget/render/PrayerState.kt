/*
 * Captures previous and current indexes, an untyped times list and the remaining minutes.
 */
package app.widget.render

data class PrayerState(val prevIdx: Int, val curIdx: Int, val times: List<*>, val remMin: Int)
