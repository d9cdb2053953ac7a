// Stand-in for the IntelliJ Platform's com.intellij.vcs.commit.AmendCommitHandler: whether the commit amends the last
// one.
package com.intellij.vcs.commit

interface AmendCommitHandler {
  fun isAmendCommitModeSupported(): Boolean

  var isAmendCommitMode: Boolean
}
