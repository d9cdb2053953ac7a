package com.android.studio.ml.designer.compose.preview.agents.actions

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import javax.swing.JButton

/** The button a preview's issue panel shows for a fix-with-AI [action]: it runs the action when clicked. */
class FixWithAIButton(private val presentation: Presentation, private val action: AnAction) : JButton() {
  init {
    addActionListener {
      val event = AnActionEvent.createFromDataContext("ComposePreviewIssues", presentation, DataManager.getInstance().getDataContext(this))
      ActionUtil.invokeAction(action, event, null)
    }
  }

  /** Shows [presentation]'s text, icon and state. */
  fun updateComponent(presentation: Presentation) {
    text = presentation.text
    icon = presentation.icon
    isEnabled = presentation.isEnabled
    isVisible = presentation.isVisible
  }
}
