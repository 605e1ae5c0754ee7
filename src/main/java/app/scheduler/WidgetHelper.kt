package app.scheduler

/** Schedules the widget updates and runs the updaters on each cadence. */
object WidgetHelper {
    // ---- spine: start, channels, receivers, services, workers, update chain ----

    // ---- clock widgets ----

    // ---- calendar and date widgets ----

    // ---- prayer-time widgets ----

    // ---- weather, device and app widgets ----

    // ---- football and text widgets ----

    // ---- parts no job reaches ----
}
