// Stand-in for the IntelliJ Platform's com.intellij.diff.tools.util.DiffDataKeys: the diff window's data keys.
package com.intellij.diff.tools.util

import com.intellij.openapi.actionSystem.DataKey

object DiffDataKeys {
  /** The viewer that shows the diff (this host's diff window has no viewer object, so none is given). */
  @JvmField val DIFF_VIEWER: DataKey<Any> = DataKey.create("diff_frame_viewer")
}
