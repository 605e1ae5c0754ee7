package app.widget.render

/** One tile of the prayer grid: its view id, prayer key, Arabic name, saved "HH:mm" time and icon drawable name. */
data class PrayerItem(val id: Int, val key: String, val name: String, val rawTime: String, val iconName: String)
