package app.calendar

/** Gregorian and Hijri dates, month and day names, formatted for the widgets. */
object DateFormatter {
    // ---- spine: start, channels, receivers, services, workers, update chain ----

    // ---- clock widgets ----

    // ---- calendar and date widgets ----

    // ---- prayer-time widgets ----

    // ---- weather, device and app widgets ----

    // ---- football and text widgets ----

    // ---- parts no job reaches ----
}
