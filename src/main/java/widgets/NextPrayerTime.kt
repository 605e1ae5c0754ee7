package widgets

/** The next prayer for the bar widget: its key, Arabic name, saved "HH:mm" time and minutes left. */
data class NextPrayerTime(val key: String, val name: String, val time: String, val remainingMinutes: Int)
