// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.ConsoleViewContentType: the colour of console text.
package com.intellij.execution.ui

import java.awt.Color

class ConsoleViewContentType(val name: String, val color: Color) {
  override fun toString() = name

  companion object {
    /** The console's background colour. */
    @JvmField val CONSOLE_BACKGROUND_KEY = com.intellij.openapi.editor.colors.ColorKey.createColorKey("CONSOLE_BACKGROUND_KEY", Color.WHITE)

    @JvmField val LOG_DEBUG_OUTPUT = ConsoleViewContentType("LOG_DEBUG_OUTPUT", Color(0x80, 0x80, 0x80))

    @JvmField val LOG_INFO_OUTPUT = ConsoleViewContentType("LOG_INFO_OUTPUT", Color(0x20, 0x20, 0x20))

    @JvmField val LOG_WARNING_OUTPUT = ConsoleViewContentType("LOG_WARNING_OUTPUT", Color(0xA0, 0x70, 0x00))

    @JvmField val LOG_ERROR_OUTPUT = ConsoleViewContentType("LOG_ERROR_OUTPUT", Color(0xC6, 0x28, 0x28))

    @JvmField
    val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT", Color(0x20, 0x20, 0x20))

    @JvmField
    val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT", Color(0xC6, 0x28, 0x28))

    @JvmField
    val SYSTEM_OUTPUT = ConsoleViewContentType("SYSTEM_OUTPUT", Color(0x2A, 0x5D, 0x9F))

    /** The content type that shows output of the process output type [outputType] (stderr, system or stdout). */
    @JvmStatic
    fun getConsoleViewType(outputType: com.intellij.openapi.util.Key<*>): ConsoleViewContentType = when (outputType) {
      com.intellij.execution.process.ProcessOutputTypes.STDERR -> ERROR_OUTPUT
      com.intellij.execution.process.ProcessOutputTypes.SYSTEM -> SYSTEM_OUTPUT
      else -> NORMAL_OUTPUT
    }
  }
}
