/*
 * Describes the span between a previous and a next prayer, each given by name and raw time, plus
 * the minutes remaining.
 */
package app.widget.render

/**
 * The generated equals compares all five properties, and the hashCode override mixes the same
 * five, so equal windows always hash alike.
 */
data class PrayerWindow(
    val remMin: Int,
    val prevName: String,
    val prevRaw: String,
    val nextName: String,
    val nextRaw: String
) {
    // Hash and text list remMin last.
    override fun hashCode(): Int =
        (((prevName.hashCode() * 31 + prevRaw.hashCode()) * 31 + nextName.hashCode()) * 31 + nextRaw.hashCode()) * 31 +
            remMin.hashCode()

    override fun toString(): String =
        "PrayerInfo(prevName=$prevName, prevRaw=$prevRaw, nextName=$nextName, nextRaw=$nextRaw, remMin=$remMin)"
}
