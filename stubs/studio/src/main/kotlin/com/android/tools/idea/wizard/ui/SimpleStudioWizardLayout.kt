// Stand-in for the IDE's com.android.tools.idea.wizard.ui.SimpleStudioWizardLayout: a wizard page with its step's title
// above its component.
package com.android.tools.idea.wizard.ui

import java.awt.BorderLayout
import java.awt.Font
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class SimpleStudioWizardLayout {
  fun decorate(title: String, content: JComponent): JComponent = JPanel(BorderLayout()).apply {
    add(JLabel(title).apply {
      font = font.deriveFont(Font.BOLD, font.size2D + 4)
      border = BorderFactory.createEmptyBorder(8, 12, 4, 12)
    }, BorderLayout.NORTH)
    add(content, BorderLayout.CENTER)
  }
}
