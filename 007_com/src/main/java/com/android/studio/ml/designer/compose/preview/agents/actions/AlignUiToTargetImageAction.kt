/*
 * Lets a user pick a target image and passes it to an agent in the bot tool window, together with
 * a snapshot of the rendered Compose preview and the preview's source file. update enables the
 * action only when there is a project and the chat is ready for an Agent query. performAiAction
 * first checks that attaching a preview is allowed and that the source file is not excluded from
 * AI, and only then asks pickImage for the target. The picker is injected through the constructor
 * and defaults to defaultImagePicker; a null result ends the action without a message.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.designer.compose.preview.BaseComposePreviewAction
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.studio.ml.designer.compose.preview.agents.AlignUiToTargetImageAgent
import com.android.studio.ml.designer.compose.preview.utils.showErrorNotification
import com.android.studio.ml.util.Blob
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.getImageFileChooserDescriptor
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import icons.SmlIcons

/**
 * Action for aligning Compose UI to a target image. When clicked, it opens a file chooser dialog and allow a user to pick
 * a target image file.
 * If the image is picked successfully, it runs an agent to align the current rendered UI to match the target image design.
 * It includes the rendered UI snapshot and selected target image file as inputs for the agent.
 */
internal class AlignUiToTargetImageAction(
  private val pickImage: (Project) -> Blob? = ::defaultImagePicker
  ) :
  BaseComposePreviewAction(
    StudioGeminiBundle.message("designer.action.align.ui.to.image"),
    description = null,
    icon = SmlIcons.Logo,
  ) {
  private val logger = Logger.getInstance(AlignUiToTargetImageAction::class.java)
  /**
   * update runs on a background thread (BGT), so it must not touch Swing components.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    super.update(e)
    // Only narrows the base decision: an action the base already hid or disabled stays that way,
    // and an enabled one also needs a project and a chat ready for Agent mode.
    if (!e.presentation.isEnabledAndVisible) return
    val project = e.project
    e.presentation.isEnabled = project != null &&
                               StudioBot.getInstance().chat(project).isReadyToReceiveQuery(ResponseMode.Agent)
  }

  override fun performAiAction(e: AnActionEvent) {
    // A missing project here throws, unlike in update, which just disables the action.
    val project = e.project ?: error("Project is null.")
    if (!checkIfPreviewAttachingAllowed(project)) {
      logger.info("Preview attachment is not allowed")
      return
    }

    // getOrThrow rethrows if the preview context could not be built; the context supplies both the
    // source file pointer and the rendered image used below.
    val context = getComposePreviewActionContext(e).getOrThrow()
    val sourceCode = context.filePointer.virtualFile
    val aiExcludeService = StudioBot.getInstance().aiExcludeService(project)
    // The !! throws if the file pointer no longer resolves to a virtual file.
    if (aiExcludeService.isFileExcluded(sourceCode!!)) {
      showErrorNotification(
        StudioGeminiBundle.message("designer.action.align.ui.to.image.file.excluded.error"),
        project = project
      )
      return
    }

    // The picker is shown only after both checks pass, so the user is never asked for an image
    // when the action would be refused; null means the dialog was cancelled or the file could not
    // be read as an image.
    val targetImage = pickImage(project)
    if (targetImage != null) {
      runAlignUiToTargetImageAgent(context.image.toBlob(), sourceCode, targetImage, project)
    }
  }

  private fun runAlignUiToTargetImageAgent(
    renderedImage: Blob,
    sourceCode: VirtualFile,
    targetImage: Blob,
    project: Project) {
    val agent = AlignUiToTargetImageAgent(renderedImage, sourceCode, targetImage)
    // Only the target image is attached to the tool-window message; the rendered snapshot reaches
    // the agent alone.
    BotToolWindowService.getInstance(project)
      .runAgent(agent, "Aligning UI to target image...", listOf(targetImage))
  }
}

/**
 * Shows a single-file chooser limited to the supported image extensions and returns the file's
 * bytes with their detected MIME type, or null if the dialog is cancelled or no MIME type is found
 * for the file.
 */
private fun defaultImagePicker(project: Project): Blob? {
  val path = FileChooser.chooseFile(
    getImageFileChooserDescriptor(ImageAttachment.SupportedImageTypes.extensions),
    project,
    null
  )
  val imageFile = path ?: return null
  val mimeType = MimeType.forVirtualFile(project, imageFile) ?: return null
  // Reads the whole file into memory; any read failure propagates to performAiAction.
  val contents = imageFile.contentsToByteArray()
  return Blob(contents, mimeType)
}
