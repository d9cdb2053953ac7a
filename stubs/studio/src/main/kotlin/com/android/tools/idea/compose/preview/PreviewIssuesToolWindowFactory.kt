// Stand-in for the host's preview issue panel (the Problems window's UI check tab): "Run UI Check" checks the file of
// the selected editor and lists its accessibility issues, each with the AI plug-in's fix action
// (ComposeStudioBotActionFactory.fixComposeAccessibilityAction) beside it, and below them the plug-in's fix of all the
// file's visual lint issues (fixVisualLintIssuesAction). This host has no renderer, so its UI check reads the code: an
// element whose contentDescription is null has no description for screen readers. The panel's actions see the selected
// editor, its file and caret (the preview the caret is in).
package com.android.tools.idea.compose.preview

import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.psi.PsiManager
import com.intellij.ui.content.ContentFactory
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class PreviewIssuesToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val issues = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    val content = object : JPanel(BorderLayout()), DataProvider {
      override fun getData(dataId: String): Any? {
        val editor = FileEditorManager.getInstance(project).selectedTextEditor
        val file = FileEditorManager.getInstance(project).selectedEditor?.file
        return when (dataId) {
          CommonDataKeys.PROJECT.name -> project
          CommonDataKeys.EDITOR.name -> editor
          CommonDataKeys.VIRTUAL_FILE.name -> file
          CommonDataKeys.PSI_FILE.name -> file?.let { PsiManager.getInstance(project).findFile(it) }
          else -> null
        }
      }
    }
    val check = JButton("Run UI Check").apply {
      addActionListener {
        issues.removeAll()
        val file = FileEditorManager.getInstance(project).selectedEditor?.file
        val found = file?.let(::accessibilityIssues).orEmpty()
        if (file == null) issues.add(JLabel("Open a Compose file first."))
        else if (found.isEmpty()) issues.add(JLabel("No accessibility issues in ${file.name}."))
        found.forEach { issue -> issues.add(row(issue, content) { it.fixComposeAccessibilityAction(listOf(issue)) }) }
        if (file != null) issues.add(row(null, content) { it.fixVisualLintIssuesAction(found) })
        issues.revalidate()
        issues.repaint()
      }
    }
    content.add(JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(check) }, BorderLayout.NORTH)
    content.add(issues, BorderLayout.CENTER)
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(content, "UI Check", false))
  }

  /** The issue's summary and description (none for the fix of all), with the plug-in's [fix] (its own component, else a button). */
  private fun row(issue: VisualLintRenderIssue?, dataSource: JPanel, fix: (ComposeStudioBotActionFactory) -> AnAction?) = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
    alignmentX = 0f
    issue?.let { add(JLabel("<html><b>${it.summary}</b><br>${it.description}</html>")) }
    val fix = ComposeStudioBotActionFactory.EP_NAME.extensionList.firstNotNullOfOrNull(fix) ?: return@apply
    val event = AnActionEvent.createEvent(fix, DataManager.getInstance().getDataContext(dataSource), fix.templatePresentation.clone(), "PreviewIssuePanel", ActionUiKind.NONE, null)
    fix.update(event)
    if (!event.presentation.isVisible) return@apply
    add((fix as? CustomComponentAction)?.createCustomComponent(event.presentation, "PreviewIssuePanel")
      ?: JButton(event.presentation.text).apply { isEnabled = event.presentation.isEnabled; addActionListener { fix.actionPerformed(event) } })
  }

  /** The UI check's accessibility rule on [file]'s code: each line that gives an element a null contentDescription. */
  private fun accessibilityIssues(file: VirtualFile): List<VisualLintRenderIssue> =
    String(file.contentsToByteArray()).lines().withIndex()
      .filter { (_, line) -> Regex("contentDescription\\s*=\\s*null").containsMatchIn(line) }
      .map { (index, line) ->
        VisualLintRenderIssue(
          "Missing content description",
          "${file.name}:${index + 1} `${line.trim()}` has no contentDescription, so screen readers cannot describe it.",
          listOf(file),
        )
      }
}
