package alarm

import android.content.Context
import app.calendar.WidgetUtils
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig

/** Reads a widget's glass settings from HomeWidgetPreferences. */
object AlarmScheduler {
    /**
     * The glass card settings of the style whose on/off key is [enableKey] (e.g.
     * "hijriMonthBig_enableGlass_hmb1"), or null when glass is off; the switch defaults to the
     * app-wide glass setting. The other settings sit under the same key with "enableGlass" replaced
     * by their name ("glassEnableGlow", "glassBorderType", ...), with the usual defaults.
     */
    @JvmStatic
    fun readGlassConfig(cornerRadius: Float, context: Context, enableKey: String): GlassConfig? {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
        if (!prefs.getBoolean(enableKey, WidgetUtils.isGlassEnabled(context))) return null
        fun key(name: String) = if (enableKey.contains("enableGlass")) enableKey.replace("enableGlass", name) else "${enableKey}_$name"
        fun float(name: String, default: Float) = WidgetUtils.toFloat(prefs.all[key(name)], default)
        val borderType = try {
            GlassBorderType.valueOf(prefs.getString(key("glassBorderType"), "CENTER") ?: "CENTER")
        } catch (e: Exception) {
            GlassBorderType.CENTER
        }
        return GlassConfig(
            cornerRadiusDp = cornerRadius,
            enableGlow = prefs.getBoolean(key("glassEnableGlow"), true),
            enableReflection = prefs.getBoolean(key("glassEnableReflection"), true),
            enableBlur = prefs.getBoolean(key("glassEnableBlur"), true),
            glowIntensity = float("glassGlowIntensity", 0.4f),
            reflectionIntensity = float("glassReflectionIntensity", 0.4f),
            blurIntensity = float("glassBlurIntensity", 0.4f),
            borderType = borderType,
            borderOffsetDp = float("glassBorderOffset", 0.5f),
            maxStrokeWidthDp = float("glassMaxStrokeWidth", 1.2f),
            topRightThickness = float("glassTopRightThickness", 0.8f),
            topLeftThickness = float("glassTopLeftThickness", 0f),
            bottomRightThickness = float("glassBottomRightThickness", 0f),
            bottomLeftThickness = float("glassBottomLeftThickness", 0.8f)
        )
    }
}
