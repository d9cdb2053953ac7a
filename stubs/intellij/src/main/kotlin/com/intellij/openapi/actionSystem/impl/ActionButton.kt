// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.impl.ActionButton: a toolbar's button for
// one action, which it performs when clicked.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JButton

open class ActionButton(val action: AnAction, presentation: Presentation?, place: String, minimumSize: java.awt.Dimension?) :
  JButton(presentation?.icon) {
  init {
    toolTipText = presentation?.text
    if (presentation?.icon == null) text = presentation?.text
  }

  companion object {
    /** The presentation's client property that holds the button's rich tooltip. */
    @JvmField val CUSTOM_HELP_TOOLTIP = com.intellij.openapi.util.Key<com.intellij.ide.HelpTooltip>("ActionButton.customHelpTooltip")
  }
}
