// Stand-in for the IntelliJ Platform's com.intellij.ui.components.fields.ExtendableTextField: a text field followed by
// a button for each extension.
package com.intellij.ui.components.fields

import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel

/**
 * Puts one borderless button per extension at the field's east edge, replacing them all on each
 * setExtensions, where the platform paints the icons inside the field.
 */
open class ExtendableTextField : JBTextField(), ExtendableTextComponent {
  private val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply { isOpaque = false }

  var extensions: List<ExtendableTextComponent.Extension> = emptyList()
    private set

  init {
    layout = BorderLayout()
    add(buttons, BorderLayout.EAST)
  }

  override fun setExtensions(vararg extensions: ExtendableTextComponent.Extension) {
    this.extensions = extensions.toList()
    buttons.removeAll()
    for (extension in extensions) {
      buttons.add(JButton(extension.icon).apply {
        toolTipText = extension.tooltip
        isBorderPainted = false
        isContentAreaFilled = false
        addActionListener { extension.action.run() }
      })
    }
    revalidate()
    repaint()
  }
}
