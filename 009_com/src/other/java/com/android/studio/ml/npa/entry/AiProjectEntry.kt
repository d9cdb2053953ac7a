/*
 * Implements the AI entry of the new-project wizard, which collects a text prompt and optional
 * images and holds them as Compose state on the entry instance. The details panel appends loaded
 * images to the shared list and removes them by index. Forward navigation is enabled only while
 * the trimmed prompt is non-empty and a chat model is available. onProceeding copies the template,
 * prompt and images into the wizard models, while onShowing resets only the model values and
 * leaves the entry's own state untouched.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.isTooLargeForAttachment
import com.android.studio.ml.bot.showAttachmentTooLargeError
import com.android.studio.ml.bot.ui.compose.timeline.Attachment
import com.android.studio.ml.bot.ui.compose.timeline.ImageAttachment
import com.android.studio.ml.bot.ui.compose.timeline.getImageFileChooserDescriptor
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
import com.intellij.openapi.vfs.VirtualFileManager

import kotlinx.coroutines.launch

/**
 * An AI-specific implementation of the [ChooseAndroidProjectEntry] interface for new project
 * creation wizard.
 */
class AiProjectEntry : ChooseAndroidProjectEntry {
    /**
     * Prompt text, read by canGoForward, the details panel and onProceeding.
     */
    val textFieldState = TextFieldState()
    /**
     * Snapshot list, so images added from coroutines and removals by index both trigger
     * recomposition; list positions are the indices passed to onRemoveImage.
     */
    val attachedImages = mutableStateListOf<ImageAttachment>()

    /** Returns whether the proceed button in the wizard should be enabled. */
    override val canGoForward: State<Boolean> =
        derivedStateOf {
            // Both conditions must hold, so a prompt of only spaces such as "   " trims to empty
            // and keeps the button disabled.
            textFieldState.text.trim().isNotEmpty() &&
                ChatModelManager
                    .getInstance()
                    .getCurrentChatModelOrDefault() != null
        }

    @Composable
    override fun AndroidProjectListEntry(isSelected: Boolean, isFocused: Boolean) {
        AiListCell(isSelected, isFocused)
    }

    @Composable
    override fun AndroidProjectEntryDetails() {
        val scope = rememberCoroutineScope()
        val isGeminiFeatureEnabled = GeminiPluginApi.getInstance().isAvailable()
        val currentModel =
            ChatModelManager.getInstance().getCurrentChatModelOrDefault()
        // Remembered per scope and entry, so recompositions reuse the same callback instead of
        // creating a new lambda.
        val onPickImages: () -> Unit =
            remember(scope, this) {
                {
                    val fileChooserDescriptor =
                        getImageFileChooserDescriptor(
                            ImageAttachment.SupportedImageTypes.extensions,
                            true,
                        )

                    // No project or parent component is passed; if the dialog is cancelled, the
                    // loop below has nothing to process.
                    val selectedFiles = FileChooser.chooseFiles(fileChooserDescriptor, null, null)

                    selectedFiles.forEach { virtualFile ->
                        // Check size before attempting to read
                        if (virtualFile.isTooLargeForAttachment()) {
                            // An oversized file is skipped with an error, and the remaining
                            // selected files are still processed.
                            showAttachmentTooLargeError(null)
                        } else {
                            // Runs in the composition's scope, so loads still pending are
                            // cancelled when the panel leaves composition.
                            scope.launch {
                                val path = virtualFile.toNioPath()

                                val painterFlow = loadPainterAsyncFlow(path)

                                // The painter state flow is bound to the same scope as the load.
                                attachedImages.add(
                                    Attachment.Image(path, painterFlow.toPainterStateFlow(scope)),
                                )
                            }
                        }
                    }
                }
            }
        // removeAt throws for an index outside the current list, so callers must pass a position
        // from the list as currently shown.
        val onRemoveImage: (Int) -> Unit = remember(this) { { index: Int -> attachedImages.removeAt(index) } }

        AiRightPanel(
            textFieldState,
            isGeminiFeatureEnabled,
            true,
            currentModel,
            attachedImages,
            onPickImages,
            onRemoveImage,
        )
    }

    /** Applies the starter template, user prompt and picked images to the [NewProjectModel]. */
    override fun onProceeding(
        newProjectModuleModel: NewProjectModuleModel,
        model: NewProjectModel,
    ) {
        // Matches a template by the name held in the flag and falls back to NoActivity when no
        // template has that name.
        val templateToUse =
            TemplateResolver.getAllTemplates()
                .firstOrNull { it.name == StudioFlags.NPW_AI_STARTER_TEMPLATE.get() }
                ?: Template.NoActivity

        newProjectModuleModel.newRenderTemplate.setNullableValue(templateToUse)
        // The prompt is stored untrimmed, exactly as typed.
        model.prompt.set(textFieldState.text.toString())
        model.imageAttachments.set(
            attachedImages.mapNotNull { attachment ->
                val path = attachment.path!!
                VirtualFileManager.getInstance().findFileByNioPath(path)
            },
        )
    }

    /** Clears the prompt and image attachments of the [NewProjectModel] when this entry is shown. */
    override fun onShowing(model: NewProjectModel) {
        // Only the model is reset here, so the entry's text field and attached images keep their
        // earlier contents.
        model.prompt.set("")
        model.imageAttachments.set(emptyList())
    }
}
