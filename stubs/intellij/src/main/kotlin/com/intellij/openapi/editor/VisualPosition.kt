// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.VisualPosition: a line and column as shown (this host
// folds and wraps nothing, so they are the logical ones).
package com.intellij.openapi.editor

data class VisualPosition(@JvmField val line: Int, @JvmField val column: Int)
