/*
 * Runs an agent that edits a Compose preview's source code so that its render matches an image the
 * user picks. performAiAction checks, in order, that a project exists, that preview attaching is
 * allowed, that the preview's source file is not excluded from AI, and that an image was picked.
 * Any failed check stops the action before an agent starts. The picker is a constructor parameter
 * that defaults to defaultImagePicker. runAlignUiToTargetImageAgent gives the agent the rendered
 * preview, the source file, the target image and the project tools, then starts it in the bot tool
 * window.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.designer.compose.preview.BaseComposePreviewAction
import com.android.studio.ml.designer.compose.preview.agents.AlignUiToTargetImageAgent
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.studio.ml.designer.compose.preview.utils.showErrorNotification
import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.StudioBot
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import icons.SmlIcons

/** An action that uses GenAI to align the UI code to a target image specified by the user. */
class AlignUiToTargetImageAction(
  private val pickImage: (Project) -> Blob? = ::defaultImagePicker
) : BaseComposePreviewAction(StudioGeminiBundle.message("designer.action.align.ui.to.image"), null, SmlIcons.Logo) {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    // If the base update hid or disabled the action, that result stands and chat readiness is not
    // checked.
    if (!e.presentation.isEnabledAndVisible) {
      return
    }
    val project = e.project
    e.presentation.isEnabled = project != null && StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)
  }

  override fun performAiAction(e: AnActionEvent) {
    val project = e.project
    checkNotNull(project) { "Project is null." }

    if (!checkIfPreviewAttachingAllowed(project)) {
      logger.info("Preview attachment is not allowed")
      return
    }

    val context = getComposePreviewActionContext(e).getOrThrow()
    val sourceCode = context.filePointer.virtualFile
    val aiExclude = StudioBot.getInstance().aiExcludeService(project)
    // The exclusion check comes before the picker, so an excluded file never opens the image
    // chooser.
    if (aiExclude.isFileExcluded(sourceCode!!)) {
      showErrorNotification(StudioGeminiBundle.message("designer.action.align.ui.to.image.file.excluded.error"), project)
      return
    }
    // A null pick ends the action silently, with no notification.
    val targetImage = pickImage(project) ?: return

    runAlignUiToTargetImageAgent(
      context.image.toBlob(),
      sourceCode,
      targetImage,
      project
    )
  }

  private fun runAlignUiToTargetImageAgent(
    renderedImage: Blob,
    sourceCode: VirtualFile,
    targetImage: Blob,
    project: Project
  ) {
    val agent = AlignUiToTargetImageAgent(
      renderedImage = renderedImage,
      sourceCode = sourceCode,
      targetImage = targetImage,
      tools =  ToolsProvider.getTools(project)
    )
    // Only the target image is attached to the run; the rendered preview reaches the agent through
    // its constructor.
    BotToolWindowService.getInstance(project).runAgent(
      agent = agent,
      longRunningTitle = "Aligning UI to target image...",
      images = listOf(targetImage),
    )
  }

  private val logger = Logger.getInstance(AlignUiToTargetImageAction::class.java)
}
