package com.android.studio.ml.vcs.action

import com.intellij.vcs.log.CommitId
import com.intellij.vcs.log.data.CommitDetailsGetter
import java.util.function.Predicate

/**
 * Collects the messages of the log's commits, newest first as the log's storage hands them over, until it holds
 * [NUM_SAMPLE_COMMIT_MESSAGES]; a trailing Change-Id or Signed-off-by line ([linesToRemovePattern]) is dropped, and
 * blank messages are skipped.
 */
internal class CommitMessageCollector(private val commitDetailsGetter: CommitDetailsGetter) : Predicate<CommitId> {
  val messages = mutableListOf<String>()

  /** Takes one commit's message; false once enough are collected, which ends the iteration. */
  override fun test(commit: CommitId): Boolean {
    val message = commitDetailsGetter.getCommitData(commit).fullMessage.trim().replace(linesToRemovePattern, "").trim()
    if (message.isNotEmpty()) messages += message
    return messages.size < NUM_SAMPLE_COMMIT_MESSAGES
  }
}
