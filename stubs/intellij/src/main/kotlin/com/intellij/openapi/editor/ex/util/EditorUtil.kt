// Stand-in for the IntelliJ Platform's com.intellij.openapi.editor.ex.util.EditorUtil.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer

object EditorUtil {
  /** Disposes [disposable] when [editor] is released. */
  @JvmStatic
  fun disposeWithEditor(editor: Editor, disposable: Disposable) {
    (editor as? EditorImpl)?.let { Disposer.register(it.disposable, disposable) }
  }
}
