// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.data.CommitDetailsGetter: loads a commit's details
// (`git show -s --format=%B`).
package com.intellij.vcs.log.data

import com.intellij.vcs.log.CommitId
import com.intellij.vcs.log.VcsFullCommitDetails
import git4idea.commands.Git

class CommitDetailsGetter {
  fun getCommitData(commit: CommitId): VcsFullCommitDetails {
    val message = Git.run(commit.root, "show", "-s", "--format=%B", commit.hash).toString(Charsets.UTF_8).trimEnd()
    return object : VcsFullCommitDetails {
      override val id = commit
      override val fullMessage = message
    }
  }
}
