// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.Editor.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project

/** A text editor; the stand-in window opens none, so CommonDataKeys.EDITOR stays empty unless a caller provides one. */
interface Editor {
  val project: Project?
}
