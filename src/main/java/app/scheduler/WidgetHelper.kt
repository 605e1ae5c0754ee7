package app.scheduler

/** Schedules the widget updates and runs the updaters on each cadence. */
object WidgetHelper {
}
