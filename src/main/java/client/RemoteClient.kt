package client

/** A client connected to a remote service. */
interface RemoteClient {
    /** Closes the connection, for [reason]. */
    fun disconnect(reason: String)
}
