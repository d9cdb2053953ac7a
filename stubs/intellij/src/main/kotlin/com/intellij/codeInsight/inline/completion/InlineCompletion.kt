// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletion: each text editor's
// inline completion handler (this host installs one on every editor EditorFactory makes).
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Editor
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.JTextArea

object InlineCompletion {
  private val handlers = Collections.synchronizedMap(WeakHashMap<Editor, InlineCompletionHandler>())

  @JvmStatic
  fun getHandlerOrNull(editor: Editor): InlineCompletionHandler? = handlers[editor]

  /** Gives [editor], shown in [area], its handler. */
  @JvmStatic
  fun install(editor: Editor, area: JTextArea): InlineCompletionHandler =
    handlers.getOrPut(editor) { InlineCompletionHandler(editor, area) }
}
