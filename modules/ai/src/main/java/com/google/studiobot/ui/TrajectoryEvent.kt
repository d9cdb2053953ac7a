/*
 * Gathers the user's actions in the trajectory view under one sealed type, so a when over them can
 * cover each case.
 */
package com.google.studiobot.ui

import com.google.studiobot.agentsdk.conversations.Conversation

/** What the user does in the trajectory view. */
sealed interface TrajectoryEvent {
  data class SubmitQuery(val query: String) : TrajectoryEvent

  data object StopGeneration : TrajectoryEvent

  data object CreateNewConversation : TrajectoryEvent

  data class SelectConversation(val conversation: Conversation) : TrajectoryEvent

  /**
   * Carries a model picker event on unchanged.
   */
  data class ModelPicker(val event: ModelPickerEvent) : TrajectoryEvent
}
