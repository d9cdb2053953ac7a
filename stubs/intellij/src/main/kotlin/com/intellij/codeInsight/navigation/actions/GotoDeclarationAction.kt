// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.navigation.actions.GotoDeclarationAction: Navigate >
// Declaration opens what the reference at the editor's caret resolves to (the references the registered reference
// contributors give the elements around the caret, innermost first).
package com.intellij.codeInsight.navigation.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry
import javax.swing.JOptionPane

class GotoDeclarationAction : AnAction("Declaration") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val psiFile = FileDocumentManager.getInstance().getFile(editor.document)?.let { PsiManager.getInstance(project).findFile(it) } ?: return
    val offset = editor.caretModel.offset
    val around = generateSequence(listOf<PsiElement>(psiFile)) { level -> level.flatMap { it.children.toList() }.ifEmpty { null } }
      .flatten().filter { offset >= it.textRange.startOffset && offset <= it.textRange.endOffset }.toList().asReversed()
    // Only contributed references are tried here; the IntelliJ Platform also resolves the
    // elements' own references.
    val target = around.asSequence().flatMap { ReferenceProvidersRegistry.getReferencesFromProviders(it).asSequence() }
      .firstNotNullOfOrNull { it.resolve() }?.navigationElement
    val file = target?.containingFile?.virtualFile
    if (target == null || file == null) {
      // This stub uses a modal dialog; the IntelliJ Platform shows this message as an editor hint.
      JOptionPane.showMessageDialog(null, "Cannot find declaration to go to", "Declaration", JOptionPane.WARNING_MESSAGE)
      return
    }
    FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, target.textOffset), true)
  }
}
