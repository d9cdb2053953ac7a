package com.android.tools.idea.compose.meshgradient

import androidx.compose.runtime.DisposableEffectResult
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.util.messages.MessageBusConnection

/**
 * When the effect is disposed, disconnects from the message bus and releases the editor.
 *
 * @param[connection] A message bus connection to disconnect.
 * @param[editor] An editor instance to release.
 */
internal class EditorDisposable(
  private val connection: MessageBusConnection,
  private val editor: EditorEx,
) : DisposableEffectResult {
  override fun dispose() {
    // Disconnects before the release, so no bus messages reach an editor that is already released.
    connection.disconnect()
    // The release runs under a write-intent read action, not directly in the dispose callback.
    WriteIntentReadAction.run(ReleaseEditorRunnable(editor))
  }
}
