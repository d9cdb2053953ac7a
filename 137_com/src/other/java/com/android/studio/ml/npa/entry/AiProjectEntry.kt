/*
 * Backs the AI-prompt option of the new-project chooser, keeping the prompt text and image
 * attachments in one AiProjectEntryModel that the details panel edits and the wizard callbacks
 * read. Moving forward requires non-blank text and a current chat model. When the entry is shown,
 * the shared NewProjectModel's prompt and attachments are cleared. On proceeding, the entry picks
 * a render template and copies the text and attachment files into that model.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.isTooLargeForAttachment
import com.android.studio.ml.bot.showAttachmentTooLargeError
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.loadPainterAsyncFlow
import com.android.studio.ml.bot.ui.compose.timeline.toPainterStateFlow
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.gemini.GeminiPluginApi
import com.android.tools.idea.npw.model.NewProjectModel
import com.android.tools.idea.npw.model.NewProjectModuleModel
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.android.tools.idea.npw.template.TemplateResolver
import com.android.tools.idea.wizard.template.Template
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.vfs.VirtualFileManager

import kotlinx.coroutines.launch

internal class AiProjectEntry : ChooseAndroidProjectEntry {
  /**
   * One instance per entry, so the text and attachments persist across recompositions and are what
   * onProceeding later reads.
   */
  val uiModel = AiProjectEntryModel()

  /**
   * derivedStateOf recomputes when the text or current model changes; a prompt of "   " trims to
   * empty, so the result is false even with a model selected.
   */
  override val canGoForward: State<Boolean> = derivedStateOf {
    uiModel.textFieldState.text.trim().isNotEmpty() &&
    ChatModelManager.getInstance().currentChatModel.value != null
  }

  @Composable
  override fun AndroidProjectListEntry(
    isSelected: Boolean,
    isFocused: Boolean,
  ) = AiListCell(isSelected, isFocused)

  @Composable
  override fun AndroidProjectEntryDetails() {
    val scope = rememberCoroutineScope()
    // Collected as state so the panel recomposes and recomputes isRemoteAvailable when the model
    // list changes.
    val availableModels by ChatModelManager.getInstance().availableModels.collectAsState()

    AiRightPanel(
      uiModel = uiModel,
      scope = scope,
      isGeminiAvailable = GeminiPluginApi.getInstance().isAvailable(),
      isRemoteAvailable =
        StudioBotFlags.getInstance().areExternalModelsEnabled() &&
        availableModels.any { ChatModelProviderState.isAvailable(it.value) },
      onAddAttachmentClicked =
        remember(scope, this) {
          {
            // Allows selecting several files but no folders, limited to the supported image
            // extensions, with no project or preselected file.
            FileChooser.chooseFiles(
                FileChooserDescriptor(true, false, false, false, false, true)
                  .withExtensionFilter(
                    "Image files",
                    *ImageAttachment.SupportedImageTypes.extensions.toTypedArray(),
                  ),
                null,
                null,
              )
              .forEach { virtualFile ->
                if (virtualFile.isTooLargeForAttachment()) {
                  // Only the oversized file is skipped; the other files in the same selection are
                  // still added.
                  showAttachmentTooLargeError(null)
                } else {
                  scope.launch {
                    val nioPath = virtualFile.toNioPath()
                    // The attachment is added with its load flow right away, and the painter state
                    // fills in as loading proceeds in the panel's scope.
                    val loadFlow = nioPath.loadPainterAsyncFlow().toPainterStateFlow(scope)
                    uiModel.imageAttachments.add(Attachment.Image(nioPath, loadFlow))
                  }
                }
              }
          }
        },
      onRemoveAttachment = remember(this) { { uiModel.imageAttachments.removeAt(it) } },
      onTipDismissed = remember(this) { { uiModel.tipDismissed() } },
    )
  }

  override fun onProceeding(
    newProjectModuleModel: NewProjectModuleModel,
    model: NewProjectModel,
  ) {
    // Use the configured AI starter template, or no activity if it isn't available.
    newProjectModuleModel.newRenderTemplate.setNullableValue(
      TemplateResolver.getAllTemplates().firstOrNull {
        // Templates are matched by name against the flag value; if none matches, NoActivity is
        // used.
        it.name == StudioFlags.NPW_AI_STARTER_TEMPLATE.get()
      } ?: Template.NoActivity
    )
    model.prompt.set(uiModel.textFieldState.text.toString())
    // Attachments whose path resolves to no VirtualFile are dropped.
    model.imageAttachments.set(
      uiModel.imageAttachments.mapNotNull { VirtualFileManager.getInstance().findFileByNioPath(it.path!!) }
    )
  }

  /**
   * Only the shared model is reset here; text left in uiModel is kept.
   */
  override fun onShowing(model: NewProjectModel) {
    model.prompt.set("")
    model.imageAttachments.set(emptyList())
  }
}
