package app.state

/** A request to refresh. */
interface RefreshRequest
