package app.glance;

/**
 * The object GlanceAppWidgetManager shares as its lock.
 */
public final class Monitor {}
