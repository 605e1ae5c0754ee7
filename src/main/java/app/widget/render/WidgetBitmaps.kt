package app.widget.render

/** Bitmaps, settings readers and updaters shared by the widget providers. */
object WidgetBitmaps {
    // ---- spine: start, channels, receivers, services, workers, update chain ----

    // ---- clock widgets ----

    // ---- calendar and date widgets ----

    // ---- prayer-time widgets ----

    // ---- weather, device and app widgets ----

    // ---- football and text widgets ----

    // ---- parts no job reaches ----
}
