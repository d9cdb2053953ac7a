package com.android.studio.ml.bot.history

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ResponseMode
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.Flow

/** The application's chat history, one buffer per response mode. */
interface HistoryManager {
  fun getHistory(responseMode: ResponseMode): List<SmlConversation>

  /** Emits the mode whose history was cleared. */
  fun getHistoryCleared(): Flow<ResponseMode>

  fun getBuffer(responseMode: ResponseMode): ConversationBuffer

  fun clearHistory(responseMode: ResponseMode)

  companion object {
    fun getInstance(): HistoryManager = ApplicationManager.getApplication().getService(HistoryManager::class.java)
  }
}
