package com.android.studio.ml.npa.import_

import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.planning.PlanningModeManager
import com.google.aiplugin.agents.planning.prompts.ArtifactDirectory
import com.google.aiplugin.agents.prompts.PromptProvider
import java.io.IOException

/**
 * A parameterized prompt provider for the Import Project workflow.
 *
 * This provider generates different prompts based on the approval status of
 * the overall migration plan, informing the manager agent about its role at
 * different stages of the workflow.
 *
 * @property sourceProjectType The type of the source project, used to provide
 *   context during the execution phase.
 */
class ImportProjectManagerPromptProvider(
  private val sourceProjectType: GeminiPluginApi.ImportProjectType,
  private val contextFilePaths: List<String> = ImportProjectPromptProvider.DEFAULT_CONTEXT_FILE_PATHS
) : PromptProvider {
  override suspend fun prompt(context: InvocationContext): Prompt {
    val planningModeManager = PlanningModeManager.getInstance(context.project)
    // Plan approval selects the prompt. Before approval the agent gets the planner prompt with the
    // artifact directory path. After approval it gets the manager instructions, prefixed with the
    // source project type.
    val isApproved = planningModeManager.isPlanApproved(context.sessionId).value
    val systemInstructions =
      if (!isApproved) {
        // The planner prompt needs this path, so failing to get or create the directory aborts
        // with IOException rather than building a prompt without it.
        val artifactDirectory =
          ArtifactDirectory.getOrCreateArtifactDirectory(context.project, context.sessionId)
            ?: throw IOException(
              "Could not get or create artifacts directory, so cannot proceed."
            )
        ImportProjectPromptConstants.getImportProjectPlannerCommonPrompt(
          artifactDirectory.path
        )
      } else {
        "You are migrating a ${sourceProjectType.name} project.\n\n" +
          ImportProjectPromptConstants.IMPORT_PROJECT_MANAGER_SYSTEM_INSTRUCTIONS
      }
    // Both branches share the same context text, extra files and context-sharing check.
    return ImportProjectPromptProvider(systemInstructions, contextFilePaths)
      .prompt(context)
  }
}
