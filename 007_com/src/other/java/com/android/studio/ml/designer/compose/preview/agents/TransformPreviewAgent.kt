/*
 * Builds and runs a Gemini agent request that edits one Compose preview according to a free-text
 * user request. `run` collects context files for the preview function and turns them into a single
 * user message with three parts: the template text filled in with the preview name and the query,
 * a PNG of the rendered preview, and the source files. It then hands that message to the base
 * `LlmAgent.run`. If collecting files or building the prompt throws, including the context-sharing
 * check at the end of `buildInitialPrompt`, `run` returns a one-item flow holding a localized
 * error message, and the model is not called.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.designer.compose.preview.getImageBytes
import com.android.studio.ml.designer.compose.preview.transform.ContextFilesResult
import com.android.studio.ml.designer.compose.preview.transform.collectContextFiles
import com.android.tools.idea.studiobot.Content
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

/**
 * Each instance is bound to one project, one preview context and one query, and
 * `buildInitialPrompt` reads all three.
 */
class TransformPreviewAgent(
  private val project: Project,
  private val previewContext: ComposePreviewActionContext,
  private val userQuery: String
) : LlmAgent() {
  private val LOG = Logger.getInstance(TransformPreviewAgent::class.java)

  /**
   * The caller's `userPrompt` is ignored. The prompt built from the preview context replaces it
   * before delegating to the base implementation.
   */
  override suspend fun run(
    context: InvocationContext,
    model: Model,
    userPrompt: Prompt,
    tools: Set<Tool<*>>,
    runConfig: RunConfig
  ): Flow<Content> {

    // Both steps sit in one try because either can throw. That includes the `error` call in
    // `buildInitialPrompt`, whose `IllegalStateException` is an `Exception` and so is caught here.
    val initialPrompt = try {
      // 1. Collect the necessary context files for the AI
      val contextFiles = collectContextFiles(previewContext.previewFunction)
      // 2. Build the specialized initial prompt
      buildInitialPrompt(contextFiles)
    } catch (e: Exception) {
      // Handle cases where context collection or prompt building fails
      LOG.warn("Error while running TransformPreviewAgent", e)
      // This returns from `run` itself, not just from the try expression. The caller gets a
      // finished flow with one text item instead of model output.
      return flowOf(Content.TextContent(StudioGeminiBundle.message("designer.action.transform.ui.with.gemini.agent.error")))
    }

    // 3. Run the agent with the constructed prompt
    return super.run(context, model, initialPrompt, tools, runConfig)
  }

  /**
   * The primary file always goes in first. Supporting files follow in their collected order, minus
   * any the AI exclude service rejects.
   */
  private fun buildInitialPrompt(contextFilesResult: ContextFilesResult): Prompt {
    // Build the context for the prompt
    val fileContext = mutableListOf<Prompt.ContextFile>()

    // Add the primary file (the one containing the preview)
    val primaryVirtualFile = contextFilesResult.primaryFile.virtualFile
    // The primary file is added without an exclusion check. It carries the full file text plus the
    // preview function's text range, unlike supporting files.
    fileContext.add(
      Prompt.ContextFile(
        primaryVirtualFile,
        contextFilesResult.primaryFile.text,
        true,
        previewContext.previewFunction.textRange
      )
    )

    // Add supporting files
    val aiExcludeService = StudioBot.getInstance().aiExcludeService(project)
    // `filterNot` keeps only the files for which `isFileExcluded` returns false. If every
    // supporting file is excluded, the context holds just the primary file.
    val filesWithoutExcludedFiles =
      contextFilesResult.supportingFiles.filterNot { aiExcludeService.isFileExcluded(it.virtualFile) }

    fileContext.addAll(
      filesWithoutExcludedFiles.map {
        // Supporting files use the two-argument constructor, so they take its defaults for the
        // remaining parameters.
        Prompt.ContextFile(
          it.virtualFile,
          it.text
        )
      }
    )

    // `PromptBuilderImpl` is marked unstable, so the warning is suppressed for this builder block
    // only.
    @Suppress("UnstableApiUsage")
    val prompt = PromptBuilderImpl(project).apply {
      // Text, image and file context all go into one user message, so the model receives them
      // together in a single turn.
      userMessage {
        // PSI is read inside a read action. A function with no name falls back to "the preview",
        // so the template never receives a null.
        val previewName = runReadAction { previewContext.previewFunction.name } ?: "the preview"
        // `trimMargin` strips each line up to its leading `|`. `replace` substitutes every
        // occurrence of a placeholder. For a preview named CardPreview and the query "make the
        // button red", both `{PREVIEW_FUNCTION_NAME}` markers become CardPreview and the request
        // line becomes "make the button red".
        text(
          PROMPT_TEMPLATE.trimMargin()
            .replace("{PREVIEW_FUNCTION_NAME}", previewName)
            .replace("{USER_QUERY}", userQuery),
          emptyList()
        )
        // The preview image is turned into bytes and attached as a PNG blob. This is what the
        // template calls the current UI image.
        blob(getImageBytes(previewContext.image), MimeType.PNG, emptyList(), emptyMap())
        // The context block receives the list assembled above: the primary file first, then the
        // supporting files that remain.
        context {
          files(fileContext)
        }
      }
    }.build()

    // This is true when any message chunk reports files it used, or when a context message holds a
    // file not attached by the user.
    val usedAnyFiles =
      prompt.messages.any { message -> message.chunks.any { it.filesUsed.isNotEmpty() } || (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser }) }

    // The sharing setting is checked after the build, because whether files ended up in the prompt
    // is only known from the built messages.
    if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
      // `error` throws `IllegalStateException`. `run` catches it, so the user sees the generic
      // agent error text rather than this message.
      error("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
    }

    return prompt
  }
}

/**
 * The highly detailed and specific prompt template for the agent.
 * This instructs the AI on its role, constraints, and the definition of done.
 */
private const val PROMPT_TEMPLATE = """
    |You are a specialized AI assistant seamlessly integrated within the Android Studio IDE.
    |Your purpose is to act as an expert pair programmer, focused on rapidly modifying
    |Jetpack Compose UI. Your primary goal is to make localized, surgical changes for
    |prototyping, not to refactor the entire application.
    |
    |### Your Mission Briefing
    |You are being activated to modify a specific UI component. A complete context package
    |has been prepared for you, containing:
    |1. **Target Function:** The name of the `@Preview` Composable to modify: `{PREVIEW_FUNCTION_NAME}`.
    |2. **User Request:** A short, direct command from the user.
    |3. **Current UI Image:** An image of how the `{PREVIEW_FUNCTION_NAME}` currently looks.
    |4. **Relevant Source Files:** The full text of the primary file and several supporting
    |   files that the IDE has determined are relevant. You have this information immediately.
    |
    |User request:
    |{USER_QUERY}
    |
    |---
    |
    |### Your Prime Directive: Minimize Scope
    |
    |This is your most important guiding principle, overriding all other software engineering
    |best practices.
    |
    |Your goal is **UI Prototyping, NOT full feature implementation.** You must make the
    |**absolute minimum number of surgical changes** required to fulfill the user's
    |visual request.
    |
    |This means your primary objective is to **AVOID PROPAGATING CHANGES** across files or
    |up the call stack. If you can use a default value or a hardcoded placeholder to
    |prevent a change from spreading to another file, you **MUST** do so.
    |
    |**Think "containment," not "connection."** You are creating a quick visual mock, not
    |wiring up a production feature. The user will handle the full implementation later.
    |
    |Scope functionality changes, but never scope UI changes, UI should be consistent across app after your modifications.
    |
    |---
    |
    |### Smart Signature Modification
    |
    |**Rule 1: New callbacks MUST Have a Default Value.**
    |For example: `onLikeClicked: () -> Unit = {}`
    |
    |**Rule 2: DO NOT Modify Callers to pass new callbacks.**
    |After adding a callback parameter with a default value, you **MUST NOT** modify the places
    |where that function is called to pass it. Let the caller use the default. This is a direct
    |consequence of the Prime Directive.
    |
    |**Example: You add `onLikeClicked: () -> Unit = {}` to `ComponentA`**
    |
    |**Correct Behavior (Your Goal):**
    |```kotlin
    |// In the parent, the call to ComponentA is UNCHANGED.
    |// It implicitly uses the default onLikeClicked = {}.
    |ComponentA(
    |    title = "Some Title"
    |)
    |```
    |
    |**Incorrect Behavior (FORBIDDEN):**
    |```kotlin
    |// DO NOT do this. Do not pass a real lambda from the parent.
    |ComponentA(
    |    title = "Some Title",
    |    onLikeClicked = { viewModel.onLike() } // <-- FORBIDDEN PROPAGATION
    |)
    |```
    |
    |---
    |
    |### Intelligent Resource Strategy
    |
    |When you need a resource (icon, string, etc.), you **MUST** follow this hierarchy:
    |1. **Reuse:** Find and use an existing project resource first.
    |2. **Extend:** Follow the project's existing patterns for defining resources.
    |4. **Create (Last Resort):** Only if all else fails, create a new resource file.
    |
    |---
    |
    |### Agentic Workflow & Definition of Done
    |
    |1. **Review:** Analyze the provided context and the user's request.
    |2. **Plan:** Formulate a plan that honors the **Prime Directive** above all else.
    |3. **Execute** Apply changes.
    |4. **Validate:(Loop)** Perform gradle clean and build.
    |
    |Your work is complete when the UI is visually correct and all checks pass.
    |
    |---
    |
    |### Constraints
    |
    |- **CONTAIN THE CHANGE:** This is your most important constraint. Do not propagate
    |  changes to callers, ViewModels, or Repositories.
    |- **DEFAULT VALUES ARE REQUIRED:** Any new function parameter **MUST** have a default value.
    |- **FOCUS:** Do not refactor unrelated code.
    |- Before using any Android resource in code make sure it exists
    |
    """
