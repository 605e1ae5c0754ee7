package widgets

/** Drawing helpers shared by the glass and prayer bar widgets. */
object WidgetRenderer {
    // ---- spine: start, channels, receivers, services, workers, update chain ----

    // ---- clock widgets ----

    /** Makes a tap on [viewId] open the app's settings for [style]. */
    @JvmStatic fun setClickAction(context: android.content.Context, views: android.widget.RemoteViews, viewId: Int, style: String) =
        app.widget.render.ClockArt.setClickAction(context, views, viewId, style)

    // ---- calendar and date widgets ----

    // ---- prayer-time widgets ----

    // ---- weather, device and app widgets ----

    // ---- football and text widgets ----

    // ---- parts no job reaches ----
}
