// Stand-in for the IntelliJ Platform's com.intellij.find.actions.FindInPathAction: Edit > Find in Files... asks for a
// text and a scope ("Project Files", the project's scope as its ProjectScopeBuilder builds it, or "All Places") and
// lists, off the UI thread, the lines of the scope's files that hold the text, each with its path in the project.
package com.intellij.find.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.FileBasedIndex
import java.awt.GridLayout
import java.nio.file.Path
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTextField

class FindInPathAction : AnAction("Find in Files...") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val scopes = linkedMapOf("Project Files" to GlobalSearchScope.projectScope(project), "All Places" to GlobalSearchScope.everythingScope(project))
    val text = JTextField(24)
    val scopeBox = JComboBox(scopes.keys.toTypedArray())
    val form = JPanel(GridLayout(2, 2)).apply { add(JLabel("Text to find:")); add(text); add(JLabel("Scope:")); add(scopeBox) }
    val answer = JOptionPane.showConfirmDialog(null, form, "Find in Files", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
    val wanted = text.text
    if (answer != JOptionPane.OK_OPTION || wanted.isEmpty()) return
    val scopeName = scopeBox.selectedItem as String
    val base = Path.of(project.basePath ?: return)
    ApplicationManager.getApplication().executeOnPooledThread {
      val found = FileBasedIndex.filesIn(scopes.getValue(scopeName)).flatMap { file ->
        val lines = runCatching { file.contentsToByteArray().decodeToString().lines() }.getOrDefault(emptyList())
        lines.withIndex().filter { wanted in it.value }.map { (i, line) -> "${base.relativize(file.toNioPath())}:${i + 1}: ${line.trim()}" }
      }
      ApplicationManager.getApplication().invokeLater {
        JOptionPane.showMessageDialog(null, found.joinToString("\n").ifEmpty { "Nothing found." },
                                      "'$wanted' in $scopeName", JOptionPane.INFORMATION_MESSAGE)
      }
    }
  }
}
