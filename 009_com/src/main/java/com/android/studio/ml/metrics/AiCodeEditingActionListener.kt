package com.android.studio.ml.metrics

/**
 * Tells the metrics what kind of assistant action the document edits that follow come from (a
 * completion being accepted, code the agent generates, or code pasted from the chat), until another action is set.
 */
object AiCodeEditingActionListener {
  enum class CodeEditingAction { AI_CODE_COMPLETION, AI_CODE_GENERATION, PASTE_FROM_AI_CHAT }

  @Volatile
  var currentAction: CodeEditingAction? = null
    private set

  fun setCodeEditingAction(action: CodeEditingAction) {
    currentAction = action
  }
}
