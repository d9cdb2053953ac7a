/*
 * Runs as a coroutine block that animates the given ScrollState to offset 0, suspending until the
 * animation ends or is cancelled.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

/*
 * Scrolls the console back to the top.
 */
private class SoongTaskPayloadRendererBuildToolBodyScroll(
    private val scrollState: ScrollState,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scrollState.animateScrollTo(0)
    }
}
