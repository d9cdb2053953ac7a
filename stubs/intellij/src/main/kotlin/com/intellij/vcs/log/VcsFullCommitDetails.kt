// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.VcsFullCommitDetails: a commit's details.
package com.intellij.vcs.log

interface VcsFullCommitDetails {
  val id: CommitId

  /** The whole commit message (subject and body). */
  val fullMessage: String
}
