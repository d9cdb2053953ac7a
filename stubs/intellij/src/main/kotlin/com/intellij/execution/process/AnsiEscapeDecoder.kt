// Stand-in for the IntelliJ Platform's com.intellij.execution.process.AnsiEscapeDecoder: splits text holding ANSI
// escape sequences into its plain pieces. This host's consoles show no colours, so each piece keeps the given output
// type and the sequences are dropped.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

class AnsiEscapeDecoder {
  fun interface ColoredTextAcceptor {
    fun coloredTextAvailable(text: String, attributes: Key<*>)
  }

  fun escapeText(text: String, outputType: Key<*>, textAcceptor: ColoredTextAcceptor) {
    val plain = text.replace(Regex("\u001B\\[[0-9;?]*[A-Za-z]"), "")
    if (plain.isNotEmpty()) textAcceptor.coloredTextAvailable(plain, outputType)
  }
}
