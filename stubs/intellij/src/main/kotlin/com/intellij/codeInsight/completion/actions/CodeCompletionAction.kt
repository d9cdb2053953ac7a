// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.completion.actions.CodeCompletionAction: Code >
// Completion asks the registered completion contributors for the items at the editor's caret (the name typed before it
// is the prefix) and lists them in a popup; choosing one inserts it.
package com.intellij.codeInsight.completion.actions

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel

class CodeCompletionAction : AnAction("Completion") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val psiFile = FileDocumentManager.getInstance().getFile(editor.document)?.let { PsiManager.getInstance(project).findFile(it) } ?: return
    val offset = editor.caretModel.offset
    val position = generateSequence(listOf<PsiElement>(psiFile)) { level -> level.flatMap { it.children.toList() }.ifEmpty { null } }
      .flatten().filter { offset > it.textRange.startOffset && offset <= it.textRange.endOffset }.lastOrNull() ?: psiFile
    val prefix = editor.document.text.substring(0, offset).takeLastWhile { it.isLetterOrDigit() || it == '_' }
    val items = mutableListOf<LookupElement>()
    // Both positions are the caret's element in the file itself here; IntelliJ completes in a copy
    // of the file with a dummy identifier at the caret.
    val parameters = CompletionParameters(position, position, psiFile, offset, editor)
    val result = CompletionResultSet(PrefixMatcher(prefix)) { items += it }
    for (contributor in CompletionContributor.EP_NAME.extensionList) {
      runCatching { contributor.fillCompletionVariants(parameters, result) }
        .onFailure { System.err.println("Completion contributor ${contributor.javaClass.name} failed: $it") }
    }
    if (items.isEmpty()) {
      JOptionPane.showMessageDialog(null, "No suggestions", "Completion", JOptionPane.INFORMATION_MESSAGE)
      return
    }
    val list = JList(items.map { item ->
      listOfNotNull(item.lookupString, item.tailText, (item as? LookupElementBuilder)?.typeText?.let { "  $it" }).joinToString("")
    }.toTypedArray()).apply { selectionMode = ListSelectionModel.SINGLE_SELECTION; selectedIndex = 0 }
    // The items appear in a modal dialog, not in IntelliJ's lookup popup in the editor.
    val chosen = JOptionPane.showConfirmDialog(null, JScrollPane(list), "Completion", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
    if (chosen != JOptionPane.OK_OPTION || list.selectedIndex < 0) return
    WriteCommandAction.runWriteCommandAction(project) {
      items[list.selectedIndex].handleInsert(InsertionContext(project, psiFile, editor, offset - prefix.length, offset))
    }
  }
}
