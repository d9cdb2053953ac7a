// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.ui.CommitMessage: the commit message editor, with the
// toolbar of the "Vcs.MessageActionGroup" actions above it and a loading panel around the text.
package com.intellij.openapi.vcs.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.ui.components.JBLoadingPanel
import com.intellij.vcs.commit.CommitMessageUi
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

class CommitMessage(parent: Disposable) : JPanel(BorderLayout()), CommitMessageUi {
  val editorField = JTextArea(6, 60).apply { name = "commitMessage"; lineWrap = true }
  private val loadingPanel = JBLoadingPanel(BorderLayout(), parent)

  /** The toolbar of the message's actions (e.g. the AI assistant's). */
  val toolbar = ActionToolbarImpl("CommitMessage",
    ActionManager.getInstance().getAction("Vcs.MessageActionGroup") as? ActionGroup ?: DefaultActionGroup(), true)

  init {
    toolbar.setTargetComponent(this)
    loadingPanel.add(JScrollPane(editorField), BorderLayout.CENTER)
    add(toolbar.component, BorderLayout.NORTH)
    add(loadingPanel, BorderLayout.CENTER)
  }

  override var text: String
    get() = editorField.text
    set(value) {
      editorField.text = value
    }

  override fun startLoading() = loadingPanel.startLoading()

  override fun stopLoading() = loadingPanel.stopLoading()
}
