package com.android.studio.ml.bot.diff

/**
 * A diff viewer of the assistant's proposals, which can take all of a proposal into the file (written from its
 * callers, the accept actions of 007 and 014).
 */
interface BotDiffViewer {
  fun canAcceptAllChanges(): Boolean

  fun acceptAllChanges()
}
