package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk

/** What holds the chunks of a response as they stream in: the response itself, or an open plan step. */
interface ChunkContainer {
  val chunks: List<ComposeChunk>

  fun appendChunk(chunk: ComposeChunk)

  /** Puts [new] in the place of [old]; nothing happens when [old] is not there. */
  fun replaceChunk(old: ComposeChunk, new: ComposeChunk)
}
