/*
 * Runs the review agent for one session by checking that a model exists and bringing the StudioBot
 * tool window forward on the EDT. It then stores structured review data, generated for the
 * session's file changes, into the shared ChangeReviewState.
 */
package com.google.tools.aiplugin.editor.changereview.agent

import androidx.compose.runtime.internal.StabilityInferred
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.tools.aiplugin.editor.changereview.harness.StructuredGenerationService
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An agent that drives the agentic review of a change.
 *
 * It activates the StudioBot tool window and generates the review data for the changed files.
 */
@StabilityInferred(parameters = 0)
class ChangeReviewAgent(private val project: Project) {
    /**
     * If no model is available, it returns with a warning before touching the tool window or
     * changeReviewData; the chosen model is only checked for presence here.
     */
    suspend fun startAgent(changeReviewState: ChangeReviewState) {
        val model = ModelApiProvider.getModels().firstOrNull()
        if (model == null){
            Logger.getInstance(ChangeReviewAgent::class.java).warn("No model available for change review agent.")
            return
        }

        // Tool window activation runs on the EDT, and a missing "StudioBot" window is skipped.
        withContext(Dispatchers.EDT) {
            val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("StudioBot")
            toolWindow?.activate(null)
        }

        // Generation runs back in the caller's context after the EDT step, and its result replaces
        // any earlier changeReviewData.
        changeReviewState.changeReviewData = StructuredGenerationService.getInstance().generate(project, changeReviewState.fileChanges)

    }
}
