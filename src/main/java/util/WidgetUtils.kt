package util

/** The settings helpers under the name the Hijri calendar and hadith widgets import. */
typealias WidgetUtils = calendar.WidgetUtils
