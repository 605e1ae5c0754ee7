/*
 * Maps a prayer key and an optional raw key to a drawable name.
 */
package app.widget.render

data class PrayerSlot(val key: String, val rawKey: String?, val drawableName: String)
