package glass

import android.content.SharedPreferences
import app.widget.render.GlassConfig
import effects.BackgroundEffectFactory

/** Glass settings of the digital clocks, read as BackgroundEffectFactory.buildGlassConfig reads them. */
object GlassConfigFactory {
    @JvmStatic
    fun create(prefs: SharedPreferences, key: (String) -> String, cornerRadiusDp: Float): GlassConfig =
        BackgroundEffectFactory.buildGlassConfig(prefs, key, cornerRadiusDp)
}
