package com.android.studio.ml.completion

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor

/** Hears the inline completion events of each editor the completion runs in, for the completion metrics. */
interface SmlInlineCompletionEventListenerService {
  /** Registers the listener on [editor]'s inline completion handler, once per editor. */
  fun ensureRegistered(editor: Editor)

  companion object {
    fun getInstance(): SmlInlineCompletionEventListenerService = service()
  }
}
