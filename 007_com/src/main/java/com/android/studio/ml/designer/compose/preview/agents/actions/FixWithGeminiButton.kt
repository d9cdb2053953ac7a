/*
 * A Swing button that shows an action's presentation text and icon. When clicked, it builds an
 * AnActionEvent from its own data context, with place "unknown" and no input event, and calls the
 * action directly.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.designer.compose.preview.AnAiAction
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JButton

internal class FixWithGeminiButton(presentation: Presentation, action: AnAiAction) :
  JButton(presentation.text, presentation.icon) {
  init {
    addActionListener {
      val event =
        AnActionEvent.createEvent(
          action,
          DataManager.getInstance().getDataContext(this),
          presentation,
          "unknown",
          ActionUiKind.NONE,
          null,
        )
      action.actionPerformed(event)
    }
  }

  /**
   * Copies only the enabled and visible flags; the text and icon are read once at construction and
   * never refreshed.
   */
  fun updateComponent(presentation: Presentation) {
    isEnabled = presentation.isEnabled
    isVisible = presentation.isVisible
  }
}
