/*
 * Bundles display-ready next-prayer values: time text, an optional drawable name, remaining text
 * and a progress fraction.
 */
package app.widget.render

data class NextPrayerCard(val time: String, val drawableName: String?, val remainingText: String, val progress: Float) {
    override fun toString(): String =
        "NextPrayerInfo(time=$time, drawableName=$drawableName, remainingText=$remainingText, progress=$progress)"
}
