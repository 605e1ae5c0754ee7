/*
 * Holds one prayer row's name, time text, remaining text, position index and whether it has
 * already passed.
 */
package app.widget.render

data class PrayerRow(
    val name: String,
    val time: String,
    val remaining: String,
    val index: Int,
    val isPast: Boolean,
) {
    override fun toString(): String =
        "PrayerInfo(name=$name, time=$time, remaining=$remaining, index=$index, isPast=$isPast)"
}
