// Stand-in for the IntelliJ Platform's com.intellij.ide tooltip functions.
package com.intellij.ide

import com.intellij.openapi.util.text.HtmlChunk
import javax.swing.JComponent

fun JComponent.setToolTipText(chunk: HtmlChunk?) {
  toolTipText = chunk?.let { "<html>$it</html>" }
}
