package app.widget.render

/** Size class of a widget, chosen from its minimum height. */
enum class WidgetSize { SMALL, MEDIUM, LARGE }
