package app.widget.render

/** Drawing and settings helpers shared by the widget providers. */
object WidgetRenderer {
    // ---- spine: start, channels, receivers, services, workers, update chain ----

    // ---- clock widgets ----

    // ---- calendar and date widgets ----

    // ---- prayer-time widgets ----

    // ---- weather, device and app widgets ----

    // ---- football and text widgets ----

    // ---- parts no job reaches ----
}
