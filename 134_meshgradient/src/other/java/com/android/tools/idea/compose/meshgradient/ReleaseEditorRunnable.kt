package com.android.tools.idea.compose.meshgradient

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx

/**
 * Releases the given editor instance from the [EditorFactory].
 *
 * @param[editor] The editor instance to release.
 */
internal class ReleaseEditorRunnable(private val editor: EditorEx): Runnable {
  /**
   * Wrapped as a Runnable so EditorDisposable can run it inside WriteIntentReadAction.
   */
  override fun run() = EditorFactory.getInstance().releaseEditor(editor)
}
