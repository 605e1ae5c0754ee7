/*
 * Carries the same minute counts, key and name as NextPrayerProgress, but has no raw time and puts
 * the constructor arguments in a different order.
 */
package app.widget.render

/**
 * The generated equals still compares all five properties, and hashCode mixes the same five, so
 * equal timelines hash alike.
 */
data class PrayerTimeline(val remainingMinutes: Int, val elapsedMinutes: Int, val totalMinutes: Int, val key: String, val name: String) {
    // Hash and text list key and name first.
    override fun hashCode(): Int =
        (((key.hashCode() * 31 + name.hashCode()) * 31 + remainingMinutes.hashCode()) * 31 + elapsedMinutes.hashCode()) * 31 +
            totalMinutes.hashCode()

    /**
     * Uses the same NextPrayer label as NextPrayerProgress.
     */
    override fun toString(): String =
        "NextPrayer(key=$key, name=$name, remainingMinutes=$remainingMinutes, elapsedMinutes=$elapsedMinutes, " +
            "totalMinutes=$totalMinutes)"
}
