package com.bravovel.widget

import android.appwidget.AppWidgetProvider

/**
 * The YouTube search widget, whose style settings ProviderDispatch (its last kind) keys. The first
 * commit holds no view for it, so it has only the members its callers use.
 */
class YouTubeSearchWidgetProvider : AppWidgetProvider() {
    companion object {
        /** A setting of style [style], e.g. prefKey("s1", "bgColor") gives "youtubeSearch_bgColor_s1". */
        @JvmStatic
        fun prefKey(style: String, key: String): String = "youtubeSearch_${key}_$style"
    }
}
