/*
 * Shows a code map of the file in the focused editor. The file's PSI is converted to a UAST file
 * and walked by a CodeMapUastVisitor. The text that visitor collects in its builder is trimmed and
 * shown in a read-only, scrolling dialog with an OK button.
 */
package com.google.aiplugin.rag.codemap

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.DialogBuilder
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.ui.components.JBScrollPane
import javax.swing.JTextArea
import org.jetbrains.uast.UFile
import org.jetbrains.uast.toUElementOfType

class CodeMapAction : DumbAwareAction() {
  private val logger = Logger.getInstance(CodeMapAction::class.java)

  override fun actionPerformed(e: AnActionEvent) {
    // Any missing piece ends the action silently: project, editor, backing file, PSI file or UAST
    // conversion. Only the UAST conversion failure is logged.
    val project = e.project ?: return
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return
    val focusedFile = editor.virtualFile ?: return

    val file = VirtualFileUtil.findPsiFile(focusedFile, project) ?: return
    val uFile = file.toUElementOfType<UFile>() ?: run {
      logger.debug("Can't convert to UFile for ${focusedFile.path}")
      return
    }

    val generator = CodeMapUastVisitor()
    uFile.accept(generator)
    val codemap = generator.builder.trim().toString()

    val textArea = JTextArea(codemap).apply { isEditable = false }
    val scrollPane = JBScrollPane(textArea)

    val dialogBuilder = DialogBuilder(project).apply {
      setCenterPanel(scrollPane)
      setTitle("Code Map")
      addOkAction()
    }
    dialogBuilder.show()
  }

  override fun update(e: AnActionEvent) {
    // The action is enabled whenever a project is open, even with no editor, in which case
    // actionPerformed does nothing.
    e.presentation.isEnabledAndVisible = e.project != null
  }

  override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
