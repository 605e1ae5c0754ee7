package app.source

import app.refresh.ClockFaceConfig

/** A source that collects refresh configurations. */
interface RefreshSource {
    suspend fun collect(config: ClockFaceConfig)
}
