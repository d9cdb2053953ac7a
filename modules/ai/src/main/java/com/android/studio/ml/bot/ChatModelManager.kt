package com.android.studio.ml.bot

import com.android.tools.idea.studiobot.Model

/** Which model the chat talks to. [ChatModelPicker] is the one the program uses: the model picker's choice. */
interface ChatModelManager {
  /** The chosen chat model, or the active provider's model when none is chosen; null when there is none. */
  fun getCurrentChatModelOrDefault(): Model?
}

/** The chat's model manager: the model picker (application service [ChatModelPicker]). */
internal val defaultChatModelManager: ChatModelManager
  get() = ChatModelPicker.getInstance()
