// Stand-in for the IntelliJ Platform's com.intellij.diff.util.DiffUserDataKeysEx: options of a diff request.
package com.intellij.diff.util

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.util.Key

object DiffUserDataKeysEx {
  /** Actions the diff's toolbar offers besides its own. */
  @JvmField val CONTEXT_ACTIONS: Key<List<AnAction>> = Key.create("Diff.ContextActions")
}
