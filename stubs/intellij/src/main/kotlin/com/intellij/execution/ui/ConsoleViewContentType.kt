// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.ConsoleViewContentType: the colour of console text.
package com.intellij.execution.ui

import java.awt.Color

class ConsoleViewContentType(val name: String, val color: Color) {
  override fun toString() = name

  companion object {
    @JvmField
    val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT", Color(0x20, 0x20, 0x20))

    @JvmField
    val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT", Color(0xC6, 0x28, 0x28))

    @JvmField
    val SYSTEM_OUTPUT = ConsoleViewContentType("SYSTEM_OUTPUT", Color(0x2A, 0x5D, 0x9F))
  }
}
