// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.data.VcsLogStorage: the commits the log knows, newest first
// (`git rev-list HEAD` of the project's folder).
package com.intellij.vcs.log.data

import com.intellij.vcs.log.CommitId
import git4idea.commands.Git
import java.nio.file.Path
import java.util.function.Predicate

class VcsLogStorage(private val root: Path) {
  /** Hands each commit to [consumer] until it answers false. */
  fun iterateCommits(consumer: Predicate<CommitId>) {
    val hashes = runCatching { Git.run(root, "rev-list", "HEAD").toString(Charsets.UTF_8).lines() }.getOrDefault(emptyList())
    for (hash in hashes) {
      if (hash.isNotBlank() && !consumer.test(CommitId(hash.trim(), root))) return
    }
  }
}
