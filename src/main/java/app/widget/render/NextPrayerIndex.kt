package app.widget.render

data class NextPrayerIndex(val key: String, val index: Int, val nowMin: Int, val rawTime: String) {
    // Hash and text list the fields as index, key, rawTime, nowMin.
    override fun hashCode(): Int =
        ((index.hashCode() * 31 + key.hashCode()) * 31 + rawTime.hashCode()) * 31 + nowMin.hashCode()

    /**
     * Text is labelled NextInfo, the same label NextPrayerCountdown prints.
     */
    override fun toString(): String = "NextInfo(index=$index, key=$key, rawTime=$rawTime, nowMin=$nowMin)"
}
