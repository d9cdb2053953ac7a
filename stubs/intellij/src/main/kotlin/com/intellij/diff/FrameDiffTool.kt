// Stand-in for the IntelliJ Platform's com.intellij.diff.FrameDiffTool: makes the viewer of the diff requests it can
// show (extension point com.intellij.diff.DiffTool); the host's diff editor asks each for its request.
package com.intellij.diff

import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.extensions.ExtensionPointName
import javax.swing.JComponent

interface FrameDiffTool {
  fun canShow(context: DiffContext, request: DiffRequest): Boolean

  fun createComponent(context: DiffContext, request: DiffRequest): DiffViewer

  interface DiffViewer {
    val component: JComponent

    fun init()

    fun dispose() {}
  }

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<FrameDiffTool>("com.intellij.diff.DiffTool")
  }
}
