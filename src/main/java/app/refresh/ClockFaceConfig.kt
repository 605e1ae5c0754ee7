package app.refresh

import app.state.RefreshRequest

/** A refresh [request] with its [index]. */
data class ClockFaceConfig(val request: RefreshRequest, val index: Int)
