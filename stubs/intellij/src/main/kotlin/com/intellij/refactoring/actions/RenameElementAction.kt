// Stand-in for the IntelliJ Platform's com.intellij.refactoring.actions.RenameElementAction: Code > Rename... asks
// for a new name of the declaration at the editor's caret, lets each `com.intellij.renamePsiElementProcessor` that
// can process it add the elements to rename with it, and writes every new name over its element's name in the files.
package com.intellij.refactoring.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.refactoring.rename.RenamePsiElementProcessor
import javax.swing.JOptionPane

class RenameElementAction : AnAction("Rename...") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val psiFile = FileDocumentManager.getInstance().getFile(editor.document)?.let { PsiManager.getInstance(project).findFile(it) } ?: return
    val offset = editor.caretModel.offset
    val element = generateSequence(listOf<PsiElement>(psiFile)) { level -> level.flatMap { it.children.toList() }.ifEmpty { null } }
      .flatten().filter { it is PsiNamedElement && it.nameRange.let { r -> offset >= r.startOffset && offset <= r.endOffset } }
      .lastOrNull() as? PsiNamedElement
    if (element == null) {
      JOptionPane.showMessageDialog(null, "Put the caret on a declaration's name.", "Rename", JOptionPane.WARNING_MESSAGE)
      return
    }
    val newName = JOptionPane.showInputDialog(null, "Rename '${element.name}' to:", element.name)?.trim()
    if (newName.isNullOrEmpty() || newName == element.name) return
    val renames = linkedMapOf<PsiElement, String>(element to newName)
    ExtensionPointName<RenamePsiElementProcessor>("com.intellij.renamePsiElementProcessor").extensionList
      .filter { it.canProcessElement(element) }
      .forEach { it.prepareRenaming(element, newName, renames) }
    // Each file's names are replaced from its end, so the offsets of the earlier ones still hold.
    val edits = renames.entries.groupBy { it.key.containingFile?.virtualFile }
    WriteCommandAction.runWriteCommandAction(project, Runnable {
      for ((file, entries) in edits) {
        val document = FileDocumentManager.getInstance().getDocument(file ?: continue) ?: continue
        entries.sortedByDescending { it.key.nameRange.startOffset }
          .forEach { (named, name) -> document.replaceString(named.nameRange.startOffset, named.nameRange.endOffset, name) }
      }
    })
    JOptionPane.showMessageDialog(null, renames.entries.joinToString("\n") { (named, name) ->
      "${named.containingFile?.name}: ${(named as? PsiNamedElement)?.name} -> $name"
    }, "Renamed", JOptionPane.INFORMATION_MESSAGE)
  }

  private val PsiElement.nameRange get() = ((this as? PsiNameIdentifierOwner)?.nameIdentifier ?: this).textRange
}
