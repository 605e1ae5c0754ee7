/*
 * Pairs the next prayer's key, name and raw time with its remaining minutes.
 */
package app.widget.render

data class NextPrayerCountdown(val key: String, val name: String, val rawTime: String, val remMin: Int) {
    override fun toString(): String = "NextInfo(key=$key, name=$name, rawTime=$rawTime, remMin=$remMin)"
}
