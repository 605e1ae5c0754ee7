/*
 * Links a prayer key to a nullable nameAr, a nullable raw time and an image index.
 */
package app.widget.render

data class PrayerImageInfo(val key: String, val nameAr: String?, val rawTime: String?, val imgIndex: Int) {
    override fun toString(): String = "PrayerInfo(key=$key, nameAr=$nameAr, rawTime=$rawTime, imgIndex=$imgIndex)"
}
