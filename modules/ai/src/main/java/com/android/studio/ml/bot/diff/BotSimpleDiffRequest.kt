package com.android.studio.ml.bot.diff

import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.SimpleDiffRequest

/**
 * A diff of the assistant's proposal: the file's text against the proposed one, with the titles of both sides;
 * [onAccept] runs once the proposal is taken (written from its callers, 007's BotDiffUtils and 014's test generator).
 */
class BotSimpleDiffRequest(
  title: String?,
  content1: DocumentContent,
  content2: DocumentContent,
  title1: String?,
  title2: String?,
  val onAccept: () -> Unit = {},
) : SimpleDiffRequest(title, content1, content2, title1, title2) {
  /** The plain request the split viewer shows. */
  val baseDiff: SimpleDiffRequest get() = this
}
