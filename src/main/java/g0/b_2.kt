package g0

/** The named handle that BackgroundEffectFactory.create gives GlanceAppWidgetManager; it keeps its name. */
class b_2(val name: String)
