// Stand-in for the IntelliJ Platform's com.intellij.diff.DiffDialogHints: how a diff window opens (this host opens
// one kind of window).
package com.intellij.diff

class DiffDialogHints private constructor() {
  companion object {
    @JvmField val DEFAULT = DiffDialogHints()
  }
}
