package com.android.studio.ml.bot.diff

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JButton

/**
 * The button that shows a diff toolbar action in the plain style (beside HighlightedDiffActionButton's): it bears the
 * action's text and runs it in the data context of the diff it stands in (written from its callers).
 */
class NormalDiffActionButton(action: AnAction, presentation: Presentation, place: String) : JButton(presentation.text) {
  init {
    isEnabled = presentation.isEnabled
    addActionListener {
      val event = AnActionEvent.createFromDataContext(place, presentation, DataManager.getInstance().getDataContext(this))
      action.update(event)
      if (event.presentation.isEnabled) action.actionPerformed(event)
    }
  }
}
