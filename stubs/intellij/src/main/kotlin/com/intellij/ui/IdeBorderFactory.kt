// Stand-in for the IntelliJ Platform's com.intellij.ui.IdeBorderFactory.
package com.intellij.ui

import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.border.Border

object IdeBorderFactory {
  /** A thin grey line around a component. */
  @JvmStatic
  fun createBorder(): Border = BorderFactory.createLineBorder(Color(0x9E, 0x9E, 0x9E))
}
