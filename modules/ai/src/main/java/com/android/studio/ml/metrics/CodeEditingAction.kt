package com.android.studio.ml.metrics

/** Where the document edits that follow come from, for the code-edited metrics. */
enum class CodeEditingAction {
  AiCodeCompletion,
  PasteFromChat,
  UserPaste,
}
