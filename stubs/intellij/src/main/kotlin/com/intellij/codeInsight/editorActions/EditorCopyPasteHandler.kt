// Stand-in for the IntelliJ Platform's editor copy and paste handlers (CopyHandler, PasteHandler), as the Swing transfer
// handler of this host's text editors: a copy puts the selection on the clipboard with the data the
// `com.intellij.copyPastePostProcessor` extensions collect from it; a paste inserts the clipboard's text, then hands the
// pasted range and the data each processor extracts from the clipboard to that processor.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiDocumentManager
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import javax.swing.JComponent
import javax.swing.TransferHandler
import javax.swing.text.JTextComponent

class EditorCopyPasteHandler(private val editor: Editor, private val area: JTextComponent) : TransferHandler() {
  private val processors: List<CopyPastePostProcessor<TextBlockTransferableData>>
    @Suppress("UNCHECKED_CAST")
    get() = runCatching { CopyPastePostProcessor.EP_NAME.extensionList }.getOrDefault(emptyList()) as List<CopyPastePostProcessor<TextBlockTransferableData>>

  override fun getSourceActions(c: JComponent) = COPY_OR_MOVE

  override fun createTransferable(c: JComponent): Transferable? {
    val text = area.selectedText ?: return null
    val file = editor.project?.let { PsiDocumentManager.getInstance(it).getPsiFile(editor.document) }
    val data = if (file == null) emptyList()
      else processors.flatMap { runCatching { it.collectTransferableData(file, editor, intArrayOf(area.selectionStart), intArrayOf(area.selectionEnd)) }.getOrDefault(emptyList()) }
    return TextBlockTransferable(text, data, null)
  }

  override fun exportDone(source: JComponent, data: Transferable?, action: Int) {
    if (action == MOVE && area.isEditable) area.replaceSelection("")
  }

  override fun canImport(support: TransferSupport) = area.isEditable && support.isDataFlavorSupported(DataFlavor.stringFlavor)

  override fun importData(support: TransferSupport): Boolean {
    if (!canImport(support)) return false
    val content = support.transferable
    val text = runCatching { content.getTransferData(DataFlavor.stringFlavor) as String }.getOrNull() ?: return false
    val extracted = processors.map { it to it.extractTransferableData(content) }
    val start = area.selectionStart
    area.replaceSelection(text)
    val project = editor.project ?: return true
    // The document takes the area's text now, so the processors see the pasted range in it.
    WriteCommandAction.runWriteCommandAction(project, Runnable { if (editor.document.text != area.text) editor.document.setText(area.text) })
    val bounds = editor.document.createRangeMarker(start, start + text.length)
    for ((processor, values) in extracted) {
      if (values.isEmpty()) continue
      if (processor.requiresAllDocumentsToBeCommitted(editor, project)) PsiDocumentManager.getInstance(project).commitDocument(editor.document)
      processor.processTransferableData(project, editor, bounds, area.caretPosition, Ref(false), values)
    }
    return true
  }
}
