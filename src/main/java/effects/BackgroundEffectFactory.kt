package effects

import android.content.SharedPreferences
import app.widget.render.GlassBorderType
import app.widget.render.GlassConfig
import app.calendar.WidgetUtils

/**
 * Builds a widget's glass settings from its preferences. [key] turns a setting name such as
 * "glassEnableGlow" into the widget's own key (for example "glassTimeAr_glassEnableGlow_gtsAr1").
 */
object BackgroundEffectFactory {
    /**
     * Reads glassEnableGlow/Reflection/Blur, glassGlow/Reflection/BlurIntensity, glassBorderType,
     * glassBorderOffset, glassMaxStrokeWidth and the four glass…Thickness settings, with the
     * widgets' usual defaults; an unknown border type falls back to CENTER.
     */
    @JvmStatic
    fun buildGlassConfig(prefs: SharedPreferences, key: (String) -> String, cornerRadiusDp: Float): GlassConfig {
        val all = prefs.all
        fun f(name: String, def: Float) = WidgetUtils.toFloat(all[key(name)], def)
        fun b(name: String) = (all[key(name)] as? Boolean) ?: true
        val border = try { GlassBorderType.valueOf((all[key("glassBorderType")] as? String) ?: "CENTER") } catch (e: Exception) { GlassBorderType.CENTER }
        return GlassConfig(
            cornerRadiusDp, 110, 5, b("glassEnableGlow"), b("glassEnableReflection"), b("glassEnableBlur"),
            f("glassGlowIntensity", 0.4f), f("glassReflectionIntensity", 0.4f), f("glassBlurIntensity", 0.4f),
            border, f("glassBorderOffset", 0.5f), f("glassMaxStrokeWidth", 1.2f),
            topRightThickness = f("glassTopRightThickness", 0.8f), topLeftThickness = f("glassTopLeftThickness", 0f),
            bottomRightThickness = f("glassBottomRightThickness", 0f), bottomLeftThickness = f("glassBottomLeftThickness", 0.8f)
        )
    }

    /** Same as [buildGlassConfig]. */
    @JvmStatic
    fun createGlassConfig(prefs: SharedPreferences, key: (String) -> String, cornerRadiusDp: Float): GlassConfig =
        buildGlassConfig(prefs, key, cornerRadiusDp)

    /** The named handle GlanceAppWidgetManager keeps; the other arguments carry no settings. */
    @JvmStatic
    fun create(name: String, corruptionHandler: Any?, migrations: Any?, flags: Int): g0.b_2 = g0.b_2(name)
}
