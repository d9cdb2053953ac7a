/*
 * Keeps a lock-guarded list of status bar widgets registered through addWidget and asks each one
 * to refresh its status whenever any editor gains or loses focus. Disposing a widget removes it
 * from the list, so widgets never need to unregister themselves.
 */
package com.android.studio.ml.completion

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.FocusChangeListener
import com.intellij.openapi.util.Disposer

@Service
internal class EditorFocusChangeListener : FocusChangeListener {
  private val widgets = mutableListOf<SmlInlineCompletionStatusBarWidgetFactory.Widget>()

  override fun focusGained(editor: Editor) {
    triggerAllWidgetUpdate()
  }

  override fun focusLost(editor: Editor) {
    triggerAllWidgetUpdate()
  }

  private fun triggerAllWidgetUpdate() {
    // The snapshot lets refreshStatus run without the lock, so widgets added or removed meanwhile
    // cannot disturb the loop.
    val localWidgets =
      synchronized(widgets) {
        widgets.toList() // avoid `refreshStatus` holding lock for long time.
      }

    localWidgets.forEach { it.refreshStatus() }
  }

  fun addWidget(widget: SmlInlineCompletionStatusBarWidgetFactory.Widget) {
    Disposer.register(widget) { removeWidget(widget) }
    synchronized(widgets) { widgets.add(widget) }
  }

  private fun removeWidget(widget: SmlInlineCompletionStatusBarWidgetFactory.Widget) {
    synchronized(widgets) { widgets.remove(widget) }
  }

  companion object {
    fun getInstance(): EditorFocusChangeListener = service<EditorFocusChangeListener>()
  }
}
