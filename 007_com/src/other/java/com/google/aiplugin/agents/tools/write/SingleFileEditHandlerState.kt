package com.google.aiplugin.agents.tools.write

import com.google.aiplugin.agents.tools.Diff
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Handler states for one file edit; each one after Initializing carries the path and project.
 */
sealed class SingleFileEditHandlerState {
  object Initializing : SingleFileEditHandlerState()
  class Invoked(val path: String, val project: Project) : SingleFileEditHandlerState()
  class Error(val path: String, val cause: String, val project: Project) : SingleFileEditHandlerState()
  /**
   * diffApplied defaults to null; as a data class, copy() can set it later.
   */
  data class DiffComputed(val path: String, val newText: String, val diff: Diff, val file: VirtualFile?, val project: Project, val isNewFile: Boolean, val diffApplied: Boolean? = null) : SingleFileEditHandlerState()
  class Restored(val path: String, val newText: String?, val applied: Boolean, val project: Project) : SingleFileEditHandlerState()
}
