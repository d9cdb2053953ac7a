package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.action.JvmCodeMerger
import com.android.tools.idea.studiobot.mimetype.isJava
import com.android.tools.idea.studiobot.mimetype.isKotlin

/**
 * Also used as the replay size of the command flow, so a late collector receives up to this many
 * recent commands.
 */
const val MAX_VISIBLE_MESSAGES_COUNT = 16

/**
 * Helper to get the code merger. Returns `null` if the language of `chunk` is neither Java nor
 * Kotlin.
 */
private fun getCodeMergerIfShouldShowMergeAction(chunk: SmlConversation.CodeChunk): JvmCodeMerger? {
  // The merge action is offered only for Java or Kotlin code chunks.
  if (chunk.language?.isJava != true && chunk.language?.isKotlin != true) return null
  return JvmCodeMerger.getInstance()
}
