package com.bravovel.widget

import android.appwidget.AppWidgetProvider

/**
 * The Google search widget, whose style settings ProviderDispatch (kind 7) keys. The first commit
 * holds no view for it, so it has only the members its callers use.
 */
class GoogleSearchWidgetProvider : AppWidgetProvider() {
    companion object {
        /** A setting of style [style], e.g. prefKey("s1", "bgColor") gives "googleSearch_bgColor_s1". */
        @JvmStatic
        fun prefKey(style: String, key: String): String = "googleSearch_${key}_$style"
    }
}
