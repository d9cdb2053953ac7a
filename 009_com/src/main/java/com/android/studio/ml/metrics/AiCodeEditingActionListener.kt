package com.android.studio.ml.metrics

/**
 * Tells the metrics what kind of assistant action the document edits that follow come from (a
 * completion being accepted, or code the agent generates), until another action is set.
 */
object AiCodeEditingActionListener {
  enum class CodeEditingAction { AI_CODE_COMPLETION, AI_CODE_GENERATION }

  @Volatile
  var currentAction: CodeEditingAction? = null
    private set

  fun setCodeEditingAction(action: CodeEditingAction) {
    currentAction = action
  }
}
