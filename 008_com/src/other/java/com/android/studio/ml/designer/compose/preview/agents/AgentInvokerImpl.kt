/*
 * Starts AI agents from Compose Preview and design actions, and picks one of two launch paths
 * based on the V2 UI flag. With the flag on, each invoke method builds a custom agent
 * configuration with its own tool set. It then launches a coroutine in the project scope that
 * calls runAgent, which creates a conversation, opens the "Trajectory" tool window, picks the
 * first model and submits the query. With the flag off, it builds an agent object from the
 * project's tools and builds the first prompt under a read lock. It then starts that agent on the
 * pinned bot session on the EDT.
 */
package com.android.studio.ml.designer.compose.preview.agents

import androidx.compose.runtime.internal.StabilityInferred

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.studio.ml.designer.compose.preview.agents.tools.VisualLintServiceV1Tool
import com.android.studio.ml.util.coroutineScope
import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.google.aiplugin.agents.ToolsProvider
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * previewContext may be null. Only the match-UI and change-UI entry points read it, and those two
 * fail with IllegalArgumentException before doing anything when it is null.
 */
@StabilityInferred(parameters = 0)
class AgentInvokerImpl(val project: Project, private val previewContext: ComposePreviewActionContext?) : AgentInvoker {
  override fun invokeMatchUiToTargetImageAgent(targetImage: Blob) {
    // After this check, previewContext is a stable non-null val, so Kotlin smart-casts it for the
    // rest of the method, lambdas included.
    requireNotNull(previewContext) { "Compose Preview context is null" }
    // The V2 path returns right after launching, so the coroutine finishes later and the legacy
    // path below is never reached.
    if (StudioBotFlags.getInstance().isV2UiEnabled){
        project.coroutineScope.launch {
          val configuration = AgentConfigurations.customAgent(
            promptSections = MatchUiToTargetImageAgent.promptSections,
            toolSetIds = ToolSetId.defaultAgentToolList + setOf(
              ToolSetId.RENDER_COMPOSE_PREVIEW,
              ToolSetId.MATERIAL_SYMBOL_SEARCH,
              ToolSetId.GENERATE_VECTOR_DRAWABLE
            ),
            modelCapabilities = emptyList(),
            enableDebugDetails = true,
          )
          // Only the target image is attached here; the legacy path below also feeds the current
          // preview image into the prompt.
          runAgent(configuration, MatchUiToTargetImageAgent.initialQueryText, listOf(targetImage))
        }
        return
    }
    val agent = MatchUiToTargetImageAgent(ToolsProvider.getTools(project))
    // The prompt is built synchronously under a read lock on the calling thread before anything is
    // handed to the EDT.
    val initialPrompt = runReadAction {
      MatchUiToTargetImageAgent.createUserPrompt(
        project,
        previewContext.image.toBlob(),
        previewContext.filePointer.virtualFile,
        targetImage
      )
    }
    // runInEdt runs the block at once if already on the EDT, otherwise queues it.
    runInEdt {
      BotToolWindowService.getInstance(project).runAgentOnPinnedSession(
        agent,
        userQuery = StudioGeminiBundle.message("designer.action.match.ui.to.image"),
        initialPrompt = initialPrompt,
        prompt = StudioGeminiBundle.message("designer.action.match.ui.to.image"),
        contextAttachments = listOf(targetImage)
      )
    }
  }

  override fun invokeChangeUIAgent(userQuery: String) {
    requireNotNull(previewContext) { "Compose Preview context is null" }
    if (StudioBotFlags.getInstance().isV2UiEnabled){
      project.coroutineScope.launch {
        val configuration = AgentConfigurations.customAgent(
          promptSections = ChangeUIAgent.getPromptSections(previewContext.subcomponent != null),
          toolSetIds = ToolSetId.defaultAgentToolList + setOf(
            ToolSetId.RENDER_COMPOSE_PREVIEW,
            ToolSetId.MATERIAL_SYMBOL_SEARCH,
            ToolSetId.GENERATE_VECTOR_DRAWABLE
          ),
          modelCapabilities = emptyList(),
          enableDebugDetails = true,
        )
        // This is the suspending read action, since the preview function must be read under a read
        // lock inside the coroutine.
        val name = readAction { previewContext.previewFunction.name }
        // The subcomponent text is null when no subcomponent is selected.
        val initialQuery = ChangeUIAgent.getInitialQueryText(name, userQuery, previewContext.subcomponent?.toString())
        // The current preview rendering is sent as the only attachment.
        runAgent(configuration, initialQuery, listOf(previewContext.image.toBlob()))
      }
      return
    }
    val agent = ChangeUIAgent(ToolsProvider.getTools(project), previewContext.subcomponent != null)
    // Any Exception while building the prompt is logged, and a prompt carrying only an error
    // message is used instead, so the agent still starts.
    val initialPrompt = try {
      runReadAction {
        ChangeUIAgent.createUserPrompt(
          project,
          previewContext,
          userQuery,
        )
      }
    } catch (e: Exception) {
      Logger.getInstance(AgentInvokerImpl::class.java).warn("Error while running ChangeUIAgent", e)

      // Create a fallback prompt that only carries the error message
      val builder = PromptBuilderImpl(project)
      builder.userMessage { text(StudioGeminiBundle.message("designer.action.change.ui.with.gemini.agent.error"), emptyList()) }
      // This applies the same context-sharing rule as normal prompt building: a prompt that drew
      // on files must not be used unless sharing is allowed.
      builder.build().let { prompt ->
        val usedAnyFiles =
          prompt.messages.any {
            // A message counts as using files if any chunk lists used files, or if it is a context
            // message with a file the user did not attach.
            it.chunks.any { it.filesUsed.isNotEmpty() } || (it is Prompt.ContextMessage && it.files.any { !it.attachedByUser })
          }

        // When the rule is violated, the IllegalStateException escapes invokeChangeUIAgent and the
        // agent is not started.
        if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project))
          throw IllegalStateException(
            "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
          )
        prompt
      }
    }

    runInEdt {
      BotToolWindowService.getInstance(project).runAgentOnPinnedSession(
        agent,
        userQuery = userQuery,
        prompt = StudioGeminiBundle.message("designer.action.change.ui.with.gemini.agent.title", userQuery),
        contextAttachments = listOf(previewContext.image.toBlob()),
        initialPrompt = initialPrompt
      )
    }
  }

  /**
   * No preview context is needed here; sourceFile may be null and is passed through unchanged to
   * the query or prompt builder.
   */
  override fun invokeScreenToCodeAgent(targetImage: Blob, sourceFile: VirtualFile?, usesCompose: Boolean) {
    if (StudioBotFlags.getInstance().isV2UiEnabled){
      project.coroutineScope.launch {
        // This tool set adds only preview rendering to the defaults, with no symbol search or
        // vector drawable tools.
        val configuration = AgentConfigurations.customAgent(
          promptSections = ScreenshotToCodeAgent.promptSections,
          toolSetIds = ToolSetId.defaultAgentToolList + setOf(
            ToolSetId.RENDER_COMPOSE_PREVIEW
          ),
          modelCapabilities = emptyList(),
          enableDebugDetails = true,
        )
        val query = ScreenshotToCodeAgent.getInitialQueryText(sourceFile, usesCompose)
        runAgent(configuration, query, listOf(targetImage))
      }
      return
    }
    val agent = ScreenshotToCodeAgent(ToolsProvider.getTools(project))
    val initialPrompt = runReadAction {
      ScreenshotToCodeAgent.createUserPrompt(project, targetImage, sourceFile, usesCompose)
    }
    // The arguments after the agent are positional, so their order must match
    // runAgentOnPinnedSession's parameters: description as the user query, then title, attachments
    // and initial prompt.
    runInEdt {
      BotToolWindowService.getInstance(project).runAgentOnPinnedSession(
        agent,
        StudioGeminiBundle.message("screenshot.to.code.action.description"),
        StudioGeminiBundle.message("screenshot.to.code.action.title"),
        listOf(targetImage),
        initialPrompt,
      )
    }
  }

  override fun invokeFixVisualLintIssuesAgent(composableName: String, filePath: String, initialVisualLintIssues: List<VisualLintRenderIssue>, displayText: String) {
    if (StudioBotFlags.getInstance().isV2UiEnabled){
      project.coroutineScope.launch {
        val configuration = AgentConfigurations.customAgent(
          promptSections = FixVisualLintIssuesAgent.getPromptSections(composableName, filePath),
          toolSetIds = ToolSetId.defaultAgentToolList + setOf(
            ToolSetId.FIX_VISUAL_LINT,
            ToolSetId.RENDER_COMPOSE_PREVIEW,
          ),
          modelCapabilities = emptyList(),
          enableDebugDetails = true,
        )
        // Building the query text from the lint issues runs under a suspending read action.
        val initialQueryText = readAction { FixVisualLintIssuesAgent.getInitialQueryText(project, initialVisualLintIssues) }
        // No attachments are sent; the issues travel as text only.
        runAgent(configuration, initialQueryText)
      }
      return
    }
    // Tools whose name contains "test" in any case are dropped, so a tool named "runTests" is
    // removed. The result is made mutable so the visual lint tool can be added.
    val tools = ToolsProvider.getTools(project)
      .filterNot { it.name.contains(other = "test", ignoreCase = true) }
      .toMutableSet()
    tools += VisualLintServiceV1Tool()

    // Unlike the other legacy agents, this one receives the filtered tool set.
    val agent = FixVisualLintIssuesAgent(composableName, filePath, tools = tools)
    val initialPrompt = runReadAction {
      FixVisualLintIssuesAgent.createUserPrompt(project, initialVisualLintIssues)
    }
    runInEdt {
      BotToolWindowService.getInstance(project).runAgentOnPinnedSession(
        agent,
        displayText,
        StudioGeminiBundle.message("designer.action.fix.visual.issues.agent.title"),
        initialPrompt = initialPrompt
      )
    }
  }

  override fun invokeFixRenderIssuesAgent(issues: List<Issue>) {
    if (StudioBotFlags.getInstance().isV2UiEnabled){
      project.coroutineScope.launch {
        val configuration = AgentConfigurations.customAgent(
          promptSections = FixRenderIssueAgent.promptSections,
          toolSetIds = ToolSetId.defaultAgentToolList + setOf(
            ToolSetId.RENDER_COMPOSE_PREVIEW
          ),
          modelCapabilities = emptyList(),
          enableDebugDetails = true,
        )
        // The render issues are turned into query text under a read lock; no image is attached.
        val initialQueryText = readAction { FixRenderIssueAgent.getInitialQueryText(issues) }
        runAgent(configuration, initialQueryText)
      }
      return
    }
    val agent = FixRenderIssueAgent(ToolsProvider.getTools(project))
    val initialPrompt = runReadAction {
      FixRenderIssueAgent.createUserPrompt(project, issues)
    }
    runInEdt {
      BotToolWindowService.getInstance(project).runAgentOnPinnedSession(
        agent,
        StudioGeminiBundle.message("designer.action.fix.render.agent.text"),
        StudioGeminiBundle.message("designer.action.fix.render.issues.agent.title"),
        initialPrompt = initialPrompt
      )
    }
  }

  /**
   * attachments defaults to empty for the agents that send only text.
   */
  private suspend fun runAgent(configuration: AgentConfiguration, userQuery: String, attachments: List<Blob> = emptyList()) {
    // The conversation is created before a model is known, so it exists even if no model is found
    // below.
    val conversation = ConversationManager.getInstance(project).createConversation(configuration)
    withContext(Dispatchers.Main) {
      // Tool window access must run on the UI thread, so this step switches to Main. The safe call
      // skips activation when no window named "Trajectory" is registered.
      ToolWindowManager.getInstance(project).getToolWindow("Trajectory")?.activate(null)
    }
    // With no model available, the method returns quietly: the window may already be open, but no
    // query is submitted.
    val model = ModelApiProvider.getModels().firstOrNull() ?: return
    conversation.configureWith(model, RunConfig(), GenerationConfig.defaultForAgent())
    // Each IDE Blob is copied into the agent SDK's Blob type, with its mime type turned into a
    // string.
    val studioBotBlobs = attachments.map { com.google.studiobot.datamodel.data.Blob(it.data, it.mimeType.toString()) }
    // Submitting the query starts the run; the third argument, an empty list, is passed with no
    // further content.
    conversation.submitUserQuery(userQuery, studioBotBlobs, emptyList())
  }
}
