/*
 * Offers the file selected in the editor as chat context. getContext turns that file into at most
 * one attachment: a text attachment for text MIME types, or an image attachment when the active
 * model is multimodal and the image type is supported. getContextDrawerDisplayInfo calls
 * getContext and reports the file name and a count of 0 or 1.
 */
package com.android.studio.ml.bot.context

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.LocalFileAttachment
import com.android.studio.ml.util.projectRelativePath
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.isMultiModal
import com.android.tools.idea.studiobot.mimetype.fromExtension
import com.android.tools.idea.studiobot.mimetype.isText
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.toNioPathOrNull
import icons.SmlIconsCompose
import kotlin.io.path.extension
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * Shares the current file open in the editor as context
 */
class CurrentFileContextProvider(
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ChatContextProvider {
  override suspend fun getContextDrawerDisplayInfo(project: Project): ContextDrawerDisplayInfo? {
    // When the flag is off, no display info is returned at all, rather than an entry with count 0.
    return if (!StudioBotFlags.getInstance().useCurrentFileContext()) {
      null
    } else {
      val context = getContext(project)
      // getContext yields at most one item. If that item is not a LocalFileAttachment, the value
      // is null and the count is 0.
      val currentAttachment = context.singleOrNull() as? LocalFileAttachment
      val fileName = currentAttachment?.path?.name

      ContextDrawerDisplayInfo(
        displayName = SmlBundle.message("sml.studiobot.context.provider.current.file"),
        value = fileName,
        icon = SmlIconsCompose.CurrentFileContext,
        count = if(currentAttachment == null) 0 else 1,
        isLocal = true
      )
    }
  }

  override suspend fun getContext(project: Project): Collection<Attachment> {
    val fileEditorManager = FileEditorManager.getInstance(project)
    // Returns nothing when no editor is selected or when the file has no NIO path.
    val currentEditorFile = fileEditorManager.selectedEditor?.file ?: return emptyList()
    val currentEditorFilePath = currentEditorFile.toNioPathOrNull() ?: return emptyList()

    val excludeService = StudioBot.getInstance().aiExcludeService(project)
    // The flag is checked here as well, so getContext returns nothing when the flag is off even if
    // called directly.
    val shareCurrentFileContext = StudioBotFlags.getInstance().useCurrentFileContext() && !excludeService.isFileExcluded(currentEditorFile)

    // Sharing needs the flag, no exclusion for this file, and context sharing enabled in the app
    // settings for this project.
    if (!shareCurrentFileContext || !service<StudioBotAppSettings>().isContextSharingEnabled(project)) return emptyList()

    val extension = currentEditorFilePath.extension
    // An extension with no known mapping falls back to UNKNOWN instead of failing. It is then
    // classified by the text and image checks like any other type.
    val mimeType = MimeType.fromExtension(extension) ?: MimeType.UNKNOWN
    return when {
      mimeType.isText() -> {
        val relativePath = currentEditorFile.projectRelativePath(project)
        listOf(Attachment.TextFile(currentEditorFilePath, false, relativePath, true))
      }
     else -> {
       if (ModelProvider.activeModelProvider().model.isMultiModal() && ImageAttachment.SupportedImageTypes.isSupportedImageMimeType(mimeType)) {
         // The image is loaded on ioDispatcher, which defaults to Dispatchers.IO and can be
         // replaced through the constructor.
         val currentEditorIconPainter = withContext(ioDispatcher) { loadablePainterLoaded(currentEditorFilePath) }
         listOf(
           Attachment.Image(
             path = currentEditorFilePath,
             painter = MutableStateFlow(currentEditorIconPainter.value)
           )
         )
       } else {
         // Non-text files that fail either image condition produce no attachment.
         emptyList()
       }
      }
    }
  }
}
