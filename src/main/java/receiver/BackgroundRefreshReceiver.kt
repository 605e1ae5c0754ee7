package receiver

/** The bracket widget's name for background.BackgroundRefreshReceiver; it does the same. */
class BackgroundRefreshReceiver : background.BackgroundRefreshReceiver()
