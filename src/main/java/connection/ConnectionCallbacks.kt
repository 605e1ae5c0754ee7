package connection

/** Callbacks of a connection, made for their [owner]. */
interface ConnectionCallbacks {
    val owner: Any?
}
