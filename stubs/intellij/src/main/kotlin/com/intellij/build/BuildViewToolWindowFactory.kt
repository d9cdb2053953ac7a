// Stand-in for the IntelliJ Platform's Build tool window: a text area showing the BuildViewManager's lines.
package com.intellij.build

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities

class BuildViewToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val manager = project.getService(BuildViewManager::class.java)
    // The platform's Build window shows a tree of build events beside a console; this one shows
    // text lines only.
    val text = JTextArea(synchronized(manager.lines) { manager.lines.joinToString("\n") }).apply { isEditable = false }
    manager.addLineListener { line -> SwingUtilities.invokeLater { text.append((if (text.document.length > 0) "\n" else "") + line) } }
    toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(JScrollPane(text), "Build Output", false))
  }
}
