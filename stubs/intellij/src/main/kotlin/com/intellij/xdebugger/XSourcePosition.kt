// Stand-in for the IntelliJ Platform's com.intellij.xdebugger.XSourcePosition: a line of a file.
package com.intellij.xdebugger

import com.intellij.openapi.vfs.VirtualFile

interface XSourcePosition {
  /** The 0-based line. */
  val line: Int

  val file: VirtualFile
}
