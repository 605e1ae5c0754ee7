package effect

import android.content.SharedPreferences
import app.widget.render.GlassConfig

/** Glass settings of a widget style, read from its preferences (see effects.BackgroundEffectFactory). */
object BackgroundEffectFactory {
    /** [key] turns a setting name such as "glassEnableGlow" into the style's own key. */
    @JvmStatic
    fun createBackgroundEffect(prefs: SharedPreferences, key: (String) -> String, cornerRadiusDp: Float): GlassConfig =
        effects.BackgroundEffectFactory.buildGlassConfig(prefs, key, cornerRadiusDp)
}
