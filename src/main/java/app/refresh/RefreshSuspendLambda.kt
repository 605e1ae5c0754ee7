/*
 * Runs one refresh by passing the request, wrapped in a ClockFaceConfig with a zero second
 * argument, to the source's collect.
 */
package app.refresh

import app.source.RefreshSource
import app.state.RefreshRequest

class RefreshSuspendLambda(
    private val source: RefreshSource,
    private val request: RefreshRequest
) {
    suspend fun run() {
        source.collect(
            ClockFaceConfig(
                request,
                0,
            )
        )
    }
}
