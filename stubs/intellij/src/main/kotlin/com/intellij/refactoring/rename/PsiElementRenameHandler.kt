// Stand-in for the IntelliJ Platform's com.intellij.refactoring.rename.PsiElementRenameHandler: renames a declaration
// to a given name, with the elements each `com.intellij.renamePsiElementProcessor` adds, by writing the new names over
// the old ones in the files. Without a name, the user is asked for one.
package com.intellij.refactoring.rename

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner

object PsiElementRenameHandler {
  @JvmStatic
  fun rename(element: PsiElement, project: Project, nameSuggestionContext: PsiElement?, editor: Editor?, defaultName: String?) {
    val defaultName = defaultName
      ?: com.intellij.openapi.ui.Messages.showInputDialog(project, "Rename ${(element as? com.intellij.psi.PsiNamedElement)?.name} to:", "Rename", null)
      ?: return
    val renames = linkedMapOf(element to defaultName)
    ExtensionPointName<RenamePsiElementProcessor>("com.intellij.renamePsiElementProcessor").extensionList
      .filter { it.canProcessElement(element) }
      .forEach { it.prepareRenaming(element, defaultName, renames) }
    // Each file's names are replaced from its end, so the offsets of the earlier ones still hold.
    WriteCommandAction.runWriteCommandAction(project) {
      for ((file, entries) in renames.entries.groupBy { it.key.containingFile?.virtualFile }) {
        val document = FileDocumentManager.getInstance().getDocument(file ?: continue) ?: continue
        entries.sortedByDescending { it.key.nameRange.startOffset }
          .forEach { (named, name) -> document.replaceString(named.nameRange.startOffset, named.nameRange.endOffset, name) }
      }
    }
  }

  private val PsiElement.nameRange
    get() = ((this as? PsiNameIdentifierOwner)?.nameIdentifier ?: this).textRange
}
