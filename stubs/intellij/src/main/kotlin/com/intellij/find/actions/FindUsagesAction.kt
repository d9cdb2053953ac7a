// Stand-in for the IntelliJ Platform's com.intellij.find.actions.FindUsagesAction: Edit > Find Usages asks for the scope
// ("Project Files", the project's scope as its ProjectScopeBuilder builds it, or "All Places") and searches it, off the
// UI thread, for the references to the declaration at the editor's caret (and to the Java methods a Kotlin function
// compiles to, as the Kotlin plug-in's usage search does) through ReferencesSearch, and lists them in a dialog.
package com.intellij.find.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import javax.swing.JOptionPane
import org.jetbrains.kotlin.asJava.toLightMethods

class FindUsagesAction : AnAction("Find Usages") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val psiFile = FileDocumentManager.getInstance().getFile(editor.document)?.let { PsiManager.getInstance(project).findFile(it) } ?: return
    val offset = editor.caretModel.offset
    val element = generateSequence(listOf<PsiElement>(psiFile)) { level -> level.flatMap { it.children.toList() }.ifEmpty { null } }
      .flatten().filter { it is PsiNamedElement && it.nameRange.let { r -> offset >= r.startOffset && offset <= r.endOffset } }
      .lastOrNull() as? PsiNamedElement
    if (element == null) {
      JOptionPane.showMessageDialog(null, "Put the caret on a declaration's name.", "Find Usages", JOptionPane.WARNING_MESSAGE)
      return
    }
    val scopes = linkedMapOf("Project Files" to GlobalSearchScope.projectScope(project), "All Places" to GlobalSearchScope.everythingScope(project))
    val scopeName = JOptionPane.showInputDialog(null, "Scope:", "Find Usages of '${element.name}'", JOptionPane.QUESTION_MESSAGE, null,
                                                scopes.keys.toTypedArray(), scopes.keys.first()) as? String ?: return
    ApplicationManager.getApplication().executeOnPooledThread {
      val usages = runReadAction {
        (listOf<PsiElement>(element) + element.toLightMethods()).flatMap { ReferencesSearch.search(it, scopes.getValue(scopeName)).findAll() }.map { reference ->
          val usage = reference.element
          val file = usage.containingFile
          val text = file?.text.orEmpty()
          val line = text.substring(0, usage.textOffset.coerceIn(0, text.length)).count { it == '\n' }
          "${file?.name}:${line + 1}: ${text.lines().getOrElse(line) { "" }.trim()}"
        }.distinct()
      }
      ApplicationManager.getApplication().invokeLater {
        JOptionPane.showMessageDialog(null, usages.joinToString("\n").ifEmpty { "No usages found." },
                                      "Usages of '${element.name}' in $scopeName", JOptionPane.INFORMATION_MESSAGE)
      }
    }
  }

  private val PsiElement.nameRange get() = ((this as? PsiNameIdentifierOwner)?.nameIdentifier ?: this).textRange
}
