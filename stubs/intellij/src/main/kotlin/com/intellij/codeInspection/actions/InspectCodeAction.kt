// Stand-in for the IntelliJ Platform's com.intellij.codeInspection.actions.InspectCodeAction: Code > Inspect Code runs
// the registered local inspections (`com.intellij.localInspection` extensions) over the selected file and lists the
// problems they find, each with its line, the element it is on and its message.
package com.intellij.codeInspection.actions

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.PsiManager
import javax.swing.JOptionPane

class InspectCodeAction : AnAction("Inspect Code") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = e.getData(CommonDataKeys.EDITOR)?.let { FileDocumentManager.getInstance().getFile(it.document) }
               ?: e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return
    val problems = ExtensionPointName<LocalInspectionTool>("com.intellij.localInspection").extensionList.flatMap { tool ->
      runCatching { tool.inspect(psiFile) }.onFailure { System.err.println("Inspection ${tool.shortName} failed: $it") }.getOrDefault(emptyList())
    }
    val text = psiFile.text
    val report = problems.sortedBy { it.psiElement?.textOffset ?: 0 }.joinToString("\n") { problem ->
      val offset = problem.psiElement?.textOffset ?: 0
      "line ${text.substring(0, offset.coerceAtMost(text.length)).count { it == '\n' } + 1}: " +
      "'${problem.psiElement?.text.orEmpty()}': ${problem.descriptionTemplate}"
    }.ifEmpty { "No problems found." }
    JOptionPane.showMessageDialog(null, report, "Inspection Results: ${file.name}", JOptionPane.INFORMATION_MESSAGE)
  }
}
