package com.android.studio.ml.bot

import com.android.studio.ml.ChatModelProviderState
import com.android.tools.idea.studiobot.Model
import kotlinx.coroutines.flow.StateFlow

/** Which model the chat talks to. [ChatModelPicker] is the one the program uses: the model picker's choice. */
interface ChatModelManager {
  /** The chosen chat model, or the active provider's model when none is chosen; null when there is none. */
  fun getCurrentChatModelOrDefault(): Model?

  /** Each registered provider's state by its name: its models when available. */
  val availableModels: StateFlow<Map<String, ChatModelProviderState>>

  companion object {
    fun getInstance(): ChatModelManager = defaultChatModelManager
  }
}

/** The chat's model manager: the model picker (application service [ChatModelPicker]). */
internal val defaultChatModelManager: ChatModelManager
  get() = ChatModelPicker.getInstance()
