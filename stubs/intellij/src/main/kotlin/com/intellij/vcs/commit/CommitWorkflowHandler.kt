// Stand-in for the IntelliJ Platform's com.intellij.vcs.commit.CommitWorkflowHandler: what runs the commit.
package com.intellij.vcs.commit

interface CommitWorkflowHandler {
  val amendCommitHandler: AmendCommitHandler
}
