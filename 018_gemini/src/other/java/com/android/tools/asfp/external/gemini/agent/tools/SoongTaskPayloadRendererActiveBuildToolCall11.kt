package com.android.tools.asfp.external.gemini.agent.tools

import androidx.compose.runtime.MutableState
import com.android.studio.ml.bot.agents.tools.build.Status
import kotlinx.coroutines.CoroutineScope

/*
 * Collapses the body once the build finishes successfully, unless the user has changed the collapse state.
 */
private class SoongTaskPayloadRendererActiveBuildToolCall11(
    private val buildStatus: Status,
    private val userChangedCollapseStateDelegate: MutableState<Boolean>,
    private val isBodyCollapsedDelegate: MutableState<Boolean>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A change made by the user takes precedence, so the body collapses on its own only if the
        // user never touched it; other statuses change nothing.
        if (buildStatus == Status.FinishedSuccessfully) {
            if (!userChangedCollapseStateDelegate.value) {
                isBodyCollapsedDelegate.value = true
            }
        }
    }
}
