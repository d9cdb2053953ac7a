/*
 * Starts several kinds of design agents, each in the project's pinned bot session. Every method
 * follows the same path: get the project's tools, build the agent, build its initial canned
 * prompt, then call runAgentOnPinnedSession on the event dispatch thread with chat text and a
 * session title. Image-based agents also pass an image that is shown as the canned response. The
 * preview context given at construction is needed only by the image-matching and transform paths,
 * which throw when it is null.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.designer.compose.preview.agents.tools.VisualLintServiceTool
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Invoke agent based on Agent Type
 *
 * @param project Current project context
 * @param previewContext Information about the current preview being interacted with
 */
internal class AgentInvokerImpl(
  private val project: Project,
  private val previewContext: ComposePreviewActionContext?,
) : AgentInvoker {

  /**
   * Sends the current preview image and its source file, together with the target image, to the
   * agent; the target image also appears in the chat as the canned response.
   */
  override fun invokeMatchUiToTargetImageAgent(targetImage: Blob) {
    // Because the context may be null at construction, this path fails with
    // IllegalArgumentException before any agent or prompt is built.
    if (previewContext == null) throw IllegalArgumentException("Compose Preview context is null")

    val agent = MatchUiToTargetImageAgent(ToolsProvider.getTools(project))
    val initialPrompt =
      MatchUiToTargetImageAgent.createUserPrompt(
        project,
        previewContext.image.toBlob(),
        previewContext.filePointer.virtualFile,
        targetImage,
      )

    // The prompt is built on the calling thread; only the tool window call moves to the event
    // dispatch thread.
    runInEdt {
      BotToolWindowService.getInstance(project)
        .runAgentOnPinnedSession(
          agent = agent,
          displayText = StudioGeminiBundle.message("designer.action.match.ui.to.image"),
          sessionTopic = StudioGeminiBundle.message("designer.action.match.ui.to.image"),
          canned_response = listOf(targetImage),
          additionalCannedPrompt = initialPrompt,
          additionalUserPrompt = null,
        )
    }
  }

  override fun invokeTransformPreviewAgent(userQuery: String) {
    if (previewContext == null) throw IllegalArgumentException("Compose Preview context is null")

    val transformAgent = TransformPreviewAgent(ToolsProvider.getTools(project))
    // If building the real prompt throws, the exception is logged and a fallback prompt holding
    // only a localized error message is used, so the agent still runs instead of the action
    // failing.
    val initialPrompt =
      try {
        TransformPreviewAgent.createUserPrompt(project, previewContext, userQuery)
      } catch (e: Exception) {
        thisLogger().warn("Error while running TransformPreviewAgent", e)
        val promptBuilder = PromptBuilderImpl(project)
        promptBuilder.userMessage {
          text(
            StudioGeminiBundle.message("designer.action.transform.ui.with.gemini.agent.error"),
            emptyList(),
          )
        }
        val prompt = promptBuilder.build()
        // A prompt that uses files as context may only be built when context sharing is allowed.
        val usedAnyFiles =
          prompt.messages.any { message ->
            message.chunks.any { it.filesUsed.isNotEmpty() } ||
              (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
          }
        // Files count as used when any chunk lists used files or a context message carries a file
        // not attached by the user; if so and sharing is off, check throws IllegalStateException,
        // which is not caught here and escapes this method.
        check(!usedAnyFiles || ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
          "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        }
        prompt
      }

    // The user's query doubles as the chat text and is inserted into the session title, and the
    // current preview image is shown as the canned response.
    runInEdt {
      BotToolWindowService.getInstance(project)
        .runAgentOnPinnedSession(
          agent = transformAgent,
          displayText = userQuery,
          sessionTopic =
            StudioGeminiBundle.message(
              "designer.action.transform.ui.with.gemini.agent.title",
              userQuery,
            ),
          canned_response = listOf(previewContext.image.toBlob()),
          additionalCannedPrompt = initialPrompt,
          additionalUserPrompt = null,
        )
    }
  }

  /**
   * Needs no preview context; sourceFile may be null, and it and usesCompose go unchanged to
   * ScreenshotToCodeAgent.createUserPrompt.
   */
  override fun invokeScreenToCodeAgent(
    targetImage: Blob,
    sourceFile: VirtualFile?,
    usesCompose: Boolean,
  ) {
    val screenToCodeAgent = ScreenshotToCodeAgent(ToolsProvider.getTools(project))

    val initialPrompt =
      ScreenshotToCodeAgent.createUserPrompt(project, targetImage, sourceFile, usesCompose)

    runInEdt {
      BotToolWindowService.getInstance(project)
        .runAgentOnPinnedSession(
          agent = screenToCodeAgent,
          displayText = StudioGeminiBundle.message("screenshot.to.code.action.description"),
          sessionTopic = StudioGeminiBundle.message("screenshot.to.code.action.title"),
          canned_response = listOf(targetImage),
          additionalCannedPrompt = initialPrompt,
          additionalUserPrompt = null,
        )
    }
  }

  /**
   * The caller supplies the chat text here, unlike the other paths, which use fixed localized
   * messages.
   */
  override fun invokeFixVisualLintIssuesAgent(
    composableName: String,
    filePath: String,
    initialVisualLintIssues: List<VisualLintRenderIssue>,
    displayText: String,
  ) {
    // Tools whose name contains test in any case are removed, so names like runTests or TestRunner
    // are dropped, and VisualLintServiceTool is then added.
    val toolSet =
      ToolsProvider.getTools(project).filterNot { it.name.contains("test", ignoreCase = true) }
    // Collecting into a set means a tool equal to one already present is kept only once.
    val tools = (toolSet + VisualLintServiceTool()).toMutableSet()
    // The composable name and file path scope the agent itself, while the initial lint issues go
    // only into its prompt.
    val agent = FixVisualLintIssuesAgent(composableName, filePath, tools = tools)
    val additionalCannedPrompt = FixVisualLintIssuesAgent.createUserPrompt(project, initialVisualLintIssues)

    runInEdt {
      BotToolWindowService.getInstance(project)
        .runAgentOnPinnedSession(
          agent = agent,
          displayText = displayText,
          sessionTopic = StudioGeminiBundle.message("designer.action.fix.visual.issues.agent.title"),
          additionalCannedPrompt = additionalCannedPrompt,
          additionalUserPrompt = null,
        )
    }
  }

  override fun invokeFixRenderIssuesAgent(
    issues: List<Issue>
  ) {
    // Uses the full unfiltered tool list and no canned image, so the chat shows only the fixed
    // text and the issues reach the agent through the prompt.
    val agent = FixRenderIssueAgent(ToolsProvider.getTools(project))
    val initialPrompt = FixRenderIssueAgent.createUserPrompt(project, issues)

    runInEdt {
      BotToolWindowService.getInstance(project).runAgentOnPinnedSession(
        agent = agent,
        displayText = StudioGeminiBundle.message("designer.action.fix.render.agent.text"),
        sessionTopic = StudioGeminiBundle.message("designer.action.fix.render.issues.agent.title"),
        additionalCannedPrompt = initialPrompt,
        additionalUserPrompt = null,
      )
    }
  }
}
