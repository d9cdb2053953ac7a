// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffManager: shows a diff request in a window, the plainest
// way: the two texts side by side under their titles, the changed lines marked, the request's context actions as
// buttons (run with the project in their data context; the window closes after one ran) and a Close button.
package com.intellij.diff

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.util.DiffUserDataKeysEx
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.GridLayout
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.text.DefaultHighlighter

class DiffManager private constructor() {
  fun showDiff(project: Project?, request: SimpleDiffRequest) {
    val dialog = JDialog(null as java.awt.Frame?, request.title ?: "Diff", false)
    val left = request.content1.text.lines()
    val right = request.content2.text.lines()
    val sides = JPanel(GridLayout(1, 2, 8, 0))
    sides.add(side(request.title1, request.content1.text, right.toSet(), left, Color(0xF2C4C4)))
    sides.add(side(request.title2, request.content2.text, left.toSet(), right, Color(0xC4E8C4)))
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT))
    val context = DataContext { id -> if (id == CommonDataKeys.PROJECT.name) project else null }
    request.getUserData(DiffUserDataKeysEx.CONTEXT_ACTIONS).orEmpty().forEach { action ->
      buttons.add(JButton(action.templateText ?: action.toString()).apply {
        name = action.templateText
        addActionListener {
          val event = AnActionEvent.createFromDataContext("Diff", action.templatePresentation.clone(), context)
          action.update(event)
          if (event.presentation.isEnabled) action.actionPerformed(event)
          dialog.dispose()
        }
      })
    }
    buttons.add(JButton("Close").apply { addActionListener { dialog.dispose() } })
    dialog.contentPane.add(sides, BorderLayout.CENTER)
    dialog.contentPane.add(buttons, BorderLayout.SOUTH)
    dialog.setSize(1000, 600)
    dialog.setLocationRelativeTo(null)
    dialog.isVisible = true
  }

  /** One side: its lines that the other side lacks are marked in [mark]. */
  private fun side(title: String?, text: String, other: Set<String>, lines: List<String>, mark: Color): JPanel {
    val area = JTextArea(text).apply { isEditable = false; font = java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 13) }
    val painter = DefaultHighlighter.DefaultHighlightPainter(mark)
    var offset = 0
    lines.forEach { line ->
      if (line !in other) area.highlighter.addHighlight(offset, offset + line.length, painter)
      offset += line.length + 1
    }
    return JPanel(BorderLayout()).apply {
      add(JLabel(title ?: ""), BorderLayout.NORTH)
      add(JScrollPane(area), BorderLayout.CENTER)
    }
  }

  companion object {
    private val instance = DiffManager()

    @JvmStatic fun getInstance(): DiffManager = instance
  }
}
