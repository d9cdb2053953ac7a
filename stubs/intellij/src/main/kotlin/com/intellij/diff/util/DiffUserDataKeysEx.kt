// Stand-in for the IntelliJ Platform's com.intellij.diff.util.DiffUserDataKeysEx: options of a diff request.
package com.intellij.diff.util

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.util.Key

object DiffUserDataKeysEx {
  /** Actions the diff's toolbar offers besides its own. */
  /** Whether the diff uses the newer toolbar (this host has one toolbar). */
  @JvmField val DIFF_NEW_TOOLBAR: Key<Boolean> = Key.create("Diff.NewToolbar")

  /** Whether to say nothing when both sides are equal. */
  @JvmField val DISABLE_CONTENTS_EQUALS_NOTIFICATION: Key<Boolean> = Key.create("Diff.DisableContentsEqualsNotification")

  @JvmField val CONTEXT_ACTIONS: Key<List<AnAction>> = Key.create("Diff.ContextActions")
}
