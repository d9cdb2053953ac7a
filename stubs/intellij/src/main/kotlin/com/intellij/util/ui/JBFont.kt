// Stand-in for the IntelliJ Platform's com.intellij.util.ui.JBFont: the look and feel's label font and its variants.
package com.intellij.util.ui

import java.awt.Font
import javax.swing.UIManager

class JBFont private constructor(font: Font) : Font(font) {
  fun asBold(): JBFont = JBFont(deriveFont(BOLD))

  fun asPlain(): JBFont = JBFont(deriveFont(PLAIN))

  companion object {
    private fun labelFont(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, PLAIN, 13)

    @JvmStatic fun label(): JBFont = JBFont(labelFont())

    @JvmStatic fun regular(): JBFont = JBFont(labelFont())

    /** A heading font: bold, three points larger than the label font. */
    @JvmStatic fun h2(): JBFont = JBFont(labelFont().deriveFont(BOLD, labelFont().size2D + 3))

    @JvmStatic fun small(): JBFont = JBFont(labelFont().deriveFont(labelFont().size2D - 2))
  }
}
