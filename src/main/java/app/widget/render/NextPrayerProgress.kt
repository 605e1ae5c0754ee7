/*
 * Holds the next prayer's key, name and raw time together with remaining, elapsed and total
 * minutes as separate integer counts.
 */
package app.widget.render

data class NextPrayerProgress(val key: String, val name: String, val rawTime: String, val remainingMinutes: Int, val elapsedMinutes: Int, val totalMinutes: Int) {
    override fun toString(): String =
        "NextPrayer(key=$key, name=$name, rawTime=$rawTime, remainingMinutes=$remainingMinutes, " +
            "elapsedMinutes=$elapsedMinutes, totalMinutes=$totalMinutes)"
}
