package support

/** The settings helpers under the name the Hijri day-month and big month widgets import. */
typealias WidgetUtils = calendar.WidgetUtils
