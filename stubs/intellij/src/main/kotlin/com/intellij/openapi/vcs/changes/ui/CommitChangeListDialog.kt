// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.ui.CommitChangeListDialog: the "Commit Changes"
// window around the commit panel, with Commit and Cancel.
package com.intellij.openapi.vcs.changes.ui

import com.intellij.openapi.project.Project
import com.intellij.vcs.commit.CommitWorkflowPanel
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * This is a plain Swing JDialog, unlike the platform's dialog, which extends DialogWrapper.
 */
class CommitChangeListDialog(project: Project) : JDialog(null as java.awt.Frame?, "Commit Changes", false) {
  val panel = CommitWorkflowPanel(project)
  private val status = JLabel(" ")

  init {
    val commit = JButton("Commit").apply {
      addActionListener {
        try {
          panel.commit()
          close()
        }
        catch (e: Exception) {
          status.text = e.message
        }
      }
    }
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
      add(status)
      add(commit)
      add(JButton("Cancel").apply { addActionListener { close() } })
    }
    contentPane.add(panel, BorderLayout.CENTER)
    contentPane.add(buttons, BorderLayout.SOUTH)
    pack()
    setLocationRelativeTo(null)
  }

  private fun close() {
    panel.close()
    dispose()
  }
}
