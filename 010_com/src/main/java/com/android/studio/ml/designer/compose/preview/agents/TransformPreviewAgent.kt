/*
 * Runs an LLM agent that edits a Compose preview, replacing the caller's prompt with one built
 * from the preview's source files, an image of the rendered preview, generation rules and the
 * user's request. run builds that prompt first. If building throws, run returns one localized
 * error text and never calls the base agent. Otherwise it hands the built prompt and a fresh
 * RunConfig to LlmAgent.run. Source text is read under a read action, and a prompt that carries
 * file context is refused unless context sharing is enabled for the project.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.designer.compose.preview.getImageBytes
import com.android.studio.ml.designer.compose.preview.transform.collectContextFiles
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class TransformPreviewAgent(
  private val project: Project,
  private val previewContext: ComposePreviewActionContext,
  private val userQuery: String,
  tools: Set<Tool<*>>,
) : LlmAgent(tools = tools) {
  private val LOG = Logger.getInstance(TransformPreviewAgent::class.java)

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    userPrompt: Prompt,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> {
    val initialPromptForLlm: Prompt

    try {
      // Any exception from building lands here, including the context-sharing check's
      // IllegalStateException, so the caller gets a one-item flow with an error message rather
      // than a failure.
      initialPromptForLlm = buildInitialPrompt()
    } catch (e: Exception) {
      LOG.warn("Error while running TransformPreviewAgent", e)
      return flowOf(
        Content.TextContent(StudioGeminiBundle.message("designer.action.transform.ui.with.gemini.agent.error"))
      )
    }

    // The userPrompt and runConfig arguments are ignored; the model only sees the prompt assembled
    // here, run with a default RunConfig.
    return super.run(
      context,
      model,
      initialPromptForLlm,
      RunConfig(),
      generationConfig,
    )
  }

  private suspend fun buildInitialPrompt(): Prompt {
    val contextFilesResult = collectContextFiles(previewContext.previewFunction)
    // The preview function's text range and name and the files' text are PSI reads, so they are
    // taken together inside runReadAction and returned as a pair.
    val(fileContext, previewFunctionName) = runReadAction {
      val fileContext = mutableListOf<Prompt.ContextFile>()

      // Add primary file
      fileContext.add(
        Prompt.ContextFile(
          contextFilesResult.primaryFile.virtualFile,
          contextFilesResult.primaryFile.text,
          true,
          previewContext.previewFunction.textRange,
        )
      )

      // Add other supporting files
      val aiExcludeService = StudioBot.getInstance().aiExcludeService(project)
      // Only supporting files pass through the AI-exclude filter; the primary file holding the
      // preview is always added.
      val supportingContextFiles = contextFilesResult.supportingFiles.filter {
        !aiExcludeService.isFileExcluded(it.virtualFile)
      }
      fileContext.addAll(
        supportingContextFiles.map {
          Prompt.ContextFile(it.virtualFile, it.text)
        }
      )

      // The name can be null, which the prompt text below covers with a fallback.
      return@runReadAction fileContext to previewContext.previewFunction.name
    }
    val composeGenerationRules = ComposeGenerationRules.getPrompt();

    val promptBuilder = PromptBuilderImpl(project)

    // Construct the full prompt for the agent.
    promptBuilder.userMessage {
      // Placeholders are plain string replacements, so a null name yields "the preview" and
      // userQuery is inserted verbatim, e.g. a query "make it blue" ends the first message with
      // that exact line.
      text(
        """
            You are a specialized AI assistant seamlessly integrated within the Android Studio IDE.
            Your purpose is to act as an expert pair programmer, focused on rapidly modifying
            Jetpack Compose UI. Your primary goal is to make localized, surgical changes for
            prototyping, not to refactor the entire application.

            ### Your Mission Briefing
            You are being activated to modify a specific UI component. A complete context package
            has been prepared for you, containing:
            1. **Target Function:** The name of the `@Preview` Composable to modify: `{PREVIEW_FUNCTION_NAME}`.
            2. **User Request:** A short, direct command from the user.
            3. **Current UI Image:** An image of how the `{PREVIEW_FUNCTION_NAME}` currently looks.
            4. **Relevant Source Files:** The full text of the primary file and several supporting
               files that the IDE has determined are relevant. You have this information immediately.

            User request:
            {USER_QUERY}
        """.trimIndent()
          .replace("{PREVIEW_FUNCTION_NAME}", previewFunctionName ?: "the preview")
          .replace("{USER_QUERY}", userQuery),
        emptyList(),
      )
      // The shared Compose rules sit between the briefing and the workflow text, which refers back
      // to their Prime Directive.
      text(composeGenerationRules, emptyList())
      text(
        """
          ### Agentic Workflow & Definition of Done

          1. **Review:** Analyze the provided context and the user's request.
          2. **Plan:** Formulate a plan that honors the **Prime Directive** above all else.
          3. **Execute** Apply changes.
          4. **Validate:(Loop)** Perform gradle clean and build.

          Your work is complete when the UI is visually correct and all checks pass.
      """.trimIndent(),
        emptyList(),
      )
      // Image content
      blob(previewContext.image.getImageBytes(), MimeType.PNG, emptyList(), emptyMap())

      // The file context goes through the builder itself, using the fileContext list collected
      // under the read action.
      promptBuilder.context {
        files(fileContext)
      }
    }

    val initialPromptForLlm = promptBuilder.build()
    // The check fires when any chunk used files, or any context message holds a file the user did
    // not attach, and sharing is off for this project.
    if (
      (initialPromptForLlm.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() }
          || ((message as? Prompt.ContextMessage)
            ?.files
            ?.any { !it.attachedByUser } ?: false)
      }) && !ContextSharingSettingsProvider.isContextSharingAllowed(project)
    ) {
      // error throws IllegalStateException, which run's catch turns into the error message flow.
      error(
        "User has not enabled context sharing." +
          " This setting must be checked before building a prompt that used any files as context."
      )
    }

    return initialPromptForLlm
  }
}
