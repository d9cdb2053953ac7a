// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.inline.completion.InlineCompletionEventAdapter: a
// listener of an editor's inline completion handler; it overrides the events it hears.
package com.intellij.codeInsight.inline.completion

interface InlineCompletionEventAdapter : java.util.EventListener {
  fun onShow(event: InlineCompletionEventType.Show) {}

  fun onInsert(event: InlineCompletionEventType.Insert) {}

  fun onHide(event: InlineCompletionEventType.Hide) {}
}
