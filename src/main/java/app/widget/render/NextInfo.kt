package app.widget.render

/**
 * Represents a snapshot of the next prayer's scheduling information.
 */
data class NextInfo(
    val key: String,        // prayer name key: "fajr", "dhuhr", "asr", "maghrib", "isha"
    val rawTime: String,    // "HH:mm"
    val remainingMinutes: Int,  // minutes until next prayer
    val totalMinutes: Int,      // duration of current prayer interval
    val elapsedMinutes: Int,    // minutes elapsed since current prayer
) {
    /**
     * The output shortens the last three field names to remMin, totalMin and elapsedMin.
     */
    override fun toString(): String {
        return "NextInfo(key=$key, rawTime=$rawTime, remMin=$remainingMinutes, totalMin=$totalMinutes, elapsedMin=$elapsedMinutes)"
    }
}
