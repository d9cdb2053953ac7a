// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.XDebuggerUtil: making a source position or an expression.
package com.intellij.xdebugger

import com.intellij.openapi.vfs.VirtualFile

class XDebuggerUtil private constructor() {
  /** The position of the 0-based [line] of [file]; null for a negative line. */
  fun createPosition(file: VirtualFile?, line: Int): XSourcePosition? {
    if (file == null || line < 0) return null
    val at: VirtualFile = file
    return object : XSourcePosition {
      override val line = line
      override val file: VirtualFile = at

      override fun equals(other: Any?) = other is XSourcePosition && other.line == line && other.file == file

      override fun hashCode() = file.hashCode() * 31 + line

      override fun toString() = "${file.name}:${line + 1}"
    }
  }

  /** An expression of [text] in [language] (null: the file's own), evaluated as [mode] says. */
  fun createExpression(
    text: String,
    language: com.intellij.lang.Language?,
    custom: String?,
    mode: com.intellij.xdebugger.evaluation.EvaluationMode,
  ): XExpression = object : XExpression {
    override val expression = text

    override fun toString() = text
  }

  companion object {
    private val instance = XDebuggerUtil()

    @JvmStatic fun getInstance(): XDebuggerUtil = instance
  }
}
