package d6

import androidx.lifecycle.S_2

/** The state that GlanceAppWidgetManager holds, made by q0_2.K from its [initializer]. */
class j(val initializer: S_2)
