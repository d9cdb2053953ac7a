// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.data.VcsLogData: the VCS log's data of a repository.
package com.intellij.vcs.log.data

import java.nio.file.Path

class VcsLogData(root: Path) {
  val storage = VcsLogStorage(root)

  val commitDetailsGetter = CommitDetailsGetter()
}
