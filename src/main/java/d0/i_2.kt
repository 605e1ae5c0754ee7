package d0

/** The type of GlanceAppWidgetManager's cached manager. */
interface i_2
