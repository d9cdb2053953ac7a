package com.android.studio.ml.bot.parse

import com.android.studio.ml.SmlConversation

/** New names that an answer proposes for [currentName]. */
data class NameSuggestions(val currentName: String, val proposedNames: List<String>) {
  companion object {
    /**
     * The suggestions that a message carries, or null. Answers of the chat carry none: only a rename
     * request's answer does, and it reaches the chat already built.
     */
    fun find(messageChunks: List<SmlConversation.ResponseChunk>): NameSuggestions? = null
  }
}
