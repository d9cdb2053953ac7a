// Stand-in for the IntelliJ Platform's com.intellij.vcs.commit.CommitWorkflowUi: the commit window's changes and message.
package com.intellij.vcs.commit

import com.intellij.openapi.Disposable
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change

interface CommitWorkflowUi : Disposable {
  val commitMessageUi: CommitMessageUi

  /** The changes of tracked files that are checked for the commit. */
  val includedChanges: List<Change>

  /** The untracked files that are checked for the commit. */
  val includedUnversionedFiles: List<FilePath>
}
