// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.CommitId: a commit's hash in a repository's root.
package com.intellij.vcs.log

import java.nio.file.Path

data class CommitId(val hash: String, val root: Path)
