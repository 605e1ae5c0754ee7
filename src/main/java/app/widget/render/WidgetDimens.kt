package app.widget.render

/** A widget's size class with its width and height in pixels. */
data class WidgetDimens(val size: WidgetSize, val width: Int, val height: Int)
