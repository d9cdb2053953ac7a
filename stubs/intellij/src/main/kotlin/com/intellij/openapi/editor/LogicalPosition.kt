// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.LogicalPosition: a line and column of the text.
package com.intellij.openapi.editor

data class LogicalPosition(@JvmField val line: Int, @JvmField val column: Int)
