package com.google.aiplugin.agents.tools.ui

/** Where an ask_user call stands: waiting for the user's choice among the options, answered, or canceled. */
sealed class AskUserToolState {
  data class WaitingAnswer(val type: Type, val options: List<String>) : AskUserToolState() {
    enum class Type { SINGLE_CHOICE, MULTIPLE_CHOICE }
  }

  data class Answered(val answers: List<String>) : AskUserToolState()

  class Canceled : AskUserToolState()
}
