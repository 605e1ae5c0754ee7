package app.widget.render

/**
 * Custom hash covers all four fields that equals compares, so equal values still hash alike.
 */
data class PrayerEntry(val key: String, val hour: Int, val minute: Int, val name: String) {
    // Hash and text list the fields as key, name, hour, minute.
    override fun hashCode(): Int =
        ((key.hashCode() * 31 + name.hashCode()) * 31 + hour.hashCode()) * 31 + minute.hashCode()

    /**
     * Text is labelled PrayerInfo; equality still compares all four fields.
     */
    override fun toString(): String = "PrayerInfo(key=$key, name=$name, hour=$hour, minute=$minute)"
}
