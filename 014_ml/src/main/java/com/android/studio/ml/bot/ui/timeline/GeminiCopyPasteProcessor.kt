/*
 * Attaches chat code chunks to copies made from chat-owned files, and fixes up the code after such
 * a chunk is pasted. When copying, the original code chunk is read from the source file's virtual
 * file, a copy metric is logged, and the chunk travels as transferable data. When pasting, the
 * presence of that data flavor decides whether the paste is tagged as coming from chat or as a
 * plain user paste. The extracted chunk is then used after insertion: the document is committed,
 * the target file's language is checked, and a background coroutine runs the language's CodeFixer
 * on the PSI elements inside the pasted range.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.action.CodeInsertionUtils
import com.android.studio.ml.bot.action.CodeInsertionUtils.elementsToFix
import com.android.studio.ml.bot.parse.CodeFixer
import com.android.studio.ml.metrics.AiCodeEditingActionListener
import com.android.studio.ml.metrics.CodeEditingAction
import com.android.studio.ml.metrics.SmlCodeEditedMetricsService
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.android.studio.ml.util.getSafeCoroutineScope
import com.android.tools.idea.studiobot.mimetype.MimeType
import com.android.tools.idea.studiobot.mimetype.ideLanguage
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import java.awt.datatransfer.Transferable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GeminiCopyPasteProcessor : CopyPastePostProcessor<CodeChunkTransferableData>() {

  override fun collectTransferableData(
    file: PsiFile,
    editor: Editor,
    startOffsets: IntArray,
    endOffsets: IntArray,
  ): List<CodeChunkTransferableData> {
    // Copies from files that have no virtual file or no attached original chunk contribute
    // nothing, so ordinary copies carry no chunk.
    val vf = file.virtualFile ?: return emptyList()
    val codeChunk = vf.originalCodeChunk ?: return emptyList()
    logCopyAction(codeChunk.language, codeChunk.metadata)
    // forCodeChunk may yield null, and listOfNotNull turns that case into an empty list.
    return listOfNotNull(CodeChunkTransferableData.forCodeChunk(codeChunk))
  }

  private fun logCopyAction(language: MimeType?, metadata: SmlMetadata) {
    ChatBotEvent.ActionInvoked(
            metadata,
            ChatBotEvent.FollowUpAction.COPY_MANUAL,
            language,
            null,
          )
          .also {
            MetricsReporter.getInstance().logChatBotEvent(it)
            // The event always goes to MetricsReporter, but it reaches the active model provider
            // only when the user has opted into analytics.
            if (isAnalyticsOptedIn()) {
              ModelProvider.activeModelProvider().reportClientEvent(it)
            }
          }
  }

  override fun extractTransferableData(content: Transferable): List<CodeChunkTransferableData> {
    try {
      if (content.isDataFlavorSupported(CodeChunkTransferableData.FLAVOR)) {
        SmlCodeEditedMetricsService.getInstance().codeEditingAction = CodeEditingAction.PasteFromChat
        AiCodeEditingActionListener.setCodeEditingAction(
          AiCodeEditingActionListener.CodeEditingAction.PASTE_FROM_AI_CHAT
        )
        val data = content.getTransferData(CodeChunkTransferableData.FLAVOR)
        return listOf(data as CodeChunkTransferableData)
      }
    } catch (e: Exception) {
      if (e is ControlFlowException) {
        throw e
      }
    }
    // Reached when the flavor is absent or reading it failed.
    SmlCodeEditedMetricsService.getInstance().codeEditingAction = CodeEditingAction.UserPaste
    return emptyList()
  }

  /**
   * The IDE need not commit documents first, because processTransferableData commits the target
   * document itself.
   */
  override fun requiresAllDocumentsToBeCommitted(editor: Editor, project: Project) = false

  override fun processTransferableData(
    project: Project,
    editor: Editor,
    bounds: RangeMarker,
    caretOffset: Int,
    indented: Ref<in Boolean>,
    values: MutableList<out CodeChunkTransferableData>,
  ) {
    // Fix-up is skipped during indexing, when the PSI-based fixer cannot run.
    if (DumbService.getInstance(project).isDumb) return

    // single() throws unless exactly one value is present; extractTransferableData returns at most
    // one.
    val data = values.single()
    val language = ideLanguage(data.originalLanguage)

    val document = editor.document
    // The commit makes the PSI match the pasted text before the file is looked up and its language
    // is compared.
    PsiDocumentManager.getInstance(project).commitDocument(document)
    val file = PsiDocumentManager.getInstance(project).getPsiFile(document)

    if (file == null || file.language != language || !bounds.isValid) {
      // Only fix up pastes into a file of the chunk's language with a still valid pasted range
      return
    }
    // The smart pointer lets the background coroutine keep tracking the file even if its PSI
    // changes in the meantime.
    val filePointer = CodeInsertionUtils.createSmartPointer(file)
    getSafeCoroutineScope(project).launch(Dispatchers.IO) {
      // Run a mini fixup
      val fixer = CodeFixer.getInstance(data.originalLanguage) ?: return@launch

      // Walking the PSI off the UI thread needs a read action; a null result means nothing to fix.
      val elements = readAction { elementsToFix(filePointer, bounds) } ?: return@launch

      fixer.fixUp(project, filePointer, elements)
    }
  }

}
