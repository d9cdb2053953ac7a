// Stand-in for the IntelliJ Platform's com.intellij.vcs.commit.CommitMessageUi: the commit message field.
package com.intellij.vcs.commit

interface CommitMessageUi {
  var text: String

  /** Shows the field as loading (its text hidden) until [stopLoading]. */
  fun startLoading()

  fun stopLoading()
}
