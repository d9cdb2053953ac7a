package com.android.studio.ml.bot.history

import com.android.studio.ml.SmlConversation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The entries of a chat (prompts and answer chunks) in order, holding at most [maxConversations]
 * conversations: when a new one starts beyond that, the oldest conversation is dropped whole.
 */
class ConversationBuffer(
  private val maxConversations: Int,
  initialHistory: List<SmlConversation> = emptyList(),
) {
  private val _state = MutableStateFlow(trim(initialHistory))
  val state: StateFlow<List<SmlConversation>> = _state.asStateFlow()

  /** What [deleteConversation] removes of a conversation. */
  enum class DeleteOption {
    /** The prompt and its answer. */
    ALL,

    /** The answer alone, keeping the prompt (to ask it again). */
    RESPONSE_ONLY,
  }

  fun addEntry(entry: SmlConversation) {
    _state.update { trim(it + entry) }
  }

  fun deleteConversation(conversationId: String, option: DeleteOption = DeleteOption.ALL) {
    _state.update { entries ->
      entries.filterNot {
        it.conversationId == conversationId && (option == DeleteOption.ALL || it !is SmlConversation.Request)
      }
    }
  }

  fun clear() {
    _state.value = emptyList()
  }

  private fun trim(entries: List<SmlConversation>): List<SmlConversation> {
    val ids = entries.map { it.conversationId }.distinct()
    if (ids.size <= maxConversations) return entries
    val kept = ids.takeLast(maxConversations).toSet()
    return entries.filter { it.conversationId in kept }
  }
}
