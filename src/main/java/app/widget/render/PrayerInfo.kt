package app.widget.render

/** The next prayer as ClockUpdateService's notification shows it: name, time and time left. */
data class PrayerInfo(val arabicName: String, val time: String, val remaining: String)
