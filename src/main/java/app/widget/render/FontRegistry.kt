package app.widget.render

import android.content.Context
import android.graphics.Typeface
import java.io.File

/**
 * FontRegistry - Lightweight helper to resolve custom fonts: tries file-based imported fonts first
 * then falls back to fonts bundled in the app assets. Keeps simple caching to avoid repeated IO.
 */
object FontRegistry {
    /**
     * Imported fonts are cached under their full "custom_" name and asset fonts under their file
     * name, so aliases pointing at the same file (Qomra and Amiri) share one Typeface.
     */
    private val fontCache = mutableMapOf<String, Typeface>()
    /**
     * A later put replaces an earlier one with the same key, so the numbered loops win over any
     * matching name listed above them.
     */
    private val fontFiles = buildMap {
        put("Qomra", "itfQomraArabic-Bold.ttf")
        put("Lyon", "Lyon.ttf")
        put("Cairo", "IBMPlexSansArabic-Medium.ttf")
        put("Amiri", "itfQomraArabic-Bold.ttf")


        put("ayman3", "ayman3.ttf")
        put("ayman2", "ayman2.otf")
        put("ayman", "ayman.ttf")
        put("ayman200", "TheYearofHandicrafts-Semibold.ttf")

        // english1..english45
        for (i in 1..45) put("english$i", "english$i.ttf")

        // ayman1..ayman23
        for (i in 1..23) put("ayman$i", "ayman$i.ttf")
    }

    /**
     * Resolve and return a Typeface for the given font identifier.
     * - Supports user-imported fonts (prefix "custom_")
     * - Loads app bundled fonts from assets/fonts
     * - Falls back to the "ayman19" asset font if the name is unknown
     */
    fun getTypeface(context: Context, fontName: String?): Typeface {
        val selected = fontName ?: "ayman19"

        // 1) Handle user-imported custom fonts (stored in filesDir/imported_fonts)
        if (selected.startsWith("custom_")) {
            // 7 is the length of "custom_"; the rest is the file name inside imported_fonts.
            val fileName = selected.substring(7)
            val fontsDir = File(context.filesDir, "imported_fonts")
            val fontFile = File(fontsDir, fileName)
            // If the imported file is missing, lookup falls through to assets, where the unknown
            // name resolves to ayman19.
            if (fontFile.exists()) {
                return fontCache[selected] ?: Typeface.createFromFile(fontFile).also { fontCache[selected] = it }
            }
        }

        // 2) Try app assets
        val resolvedFileName = fontFiles[selected] ?: fontFiles["ayman19"]!!
        // Unknown names, and null, resolve to ayman19, which the 1..23 loop always adds.
        return fontCache[resolvedFileName] ?: Typeface.createFromAsset(context.assets, "fonts/$resolvedFileName").also { fontCache[resolvedFileName] = it }
    }
}
