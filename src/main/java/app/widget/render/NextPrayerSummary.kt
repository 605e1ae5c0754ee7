/*
 * Holds the next prayer's key, name, raw time and remaining minutes; its text form is labelled
 * NextPrayerInfo.
 */
package app.widget.render

data class NextPrayerSummary(val key: String, val name: String, val rawTime: String, val remainingMin: Int) {
    override fun toString(): String =
        "NextPrayerInfo(key=$key, name=$name, rawTime=$rawTime, remainingMin=$remainingMin)"
}
