package com.google.studiobot.ui

import com.google.studiobot.agentsdk.conversations.Conversation

/** What the trajectory view shows: the conversations, the one shown, whether it runs, and the model picker. */
data class TrajectoryUiState(
  val conversationList: List<Conversation>,
  val currentConversation: Conversation?,
  val isGenerating: Boolean,
  val modelPicker: ModelPickerUiState? = null,
)
