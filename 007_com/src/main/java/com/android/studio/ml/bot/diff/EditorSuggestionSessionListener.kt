/*
 * Applies the edits of an accepted suggestion to one document. The edits run inside a write action
 * as a single command. Every proposed range is first checked against the text it expects, and only
 * then are the edits made, from the last suggestion back to the first.
 */
package com.android.studio.ml.bot.diff

import com.android.studio.ml.suggestion.SuggestionSessionEvent
import com.android.studio.ml.suggestion.SuggestionSessionEventListenerAdapter
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

class EditorSuggestionSessionListener(private val project: Project, private val document: Document) : SuggestionSessionEventListenerAdapter {
  override fun onSuggestionAccepted(event: SuggestionSessionEvent.SuggestionAccepted) {
    // Both loops run in one command, so a failing require in the first loop throws before any edit
    // is made.
    runWriteAction {
      CommandProcessor.getInstance().executeCommand(
        project,
        {
          // validate every suggestion first so that nothing is applied when any of them no longer matches
          event.proposedSuggestions.forEach { (range, exptectedText, _) ->
            require(document.getText(range) == exptectedText)
          }
          // apply proposedSuggestions in reverse order, also validate to ensure integrity
          event.proposedSuggestions.reversed().forEach { (range, exptectedText, newText) ->
            require(document.getText(range) == exptectedText)
            // An empty range has nothing to replace, so the new text is inserted at its start; for
            // example, range 5..5 with "x" puts "x" before offset 5.
            if (range.isEmpty) {
              document.insertString(range.startOffset, newText)
            }
            else {
              // A non-empty range is swapped whole for the new text, which may be longer or
              // shorter than the old text.
              document.replaceString(range.startOffset, range.endOffset, newText)
            }
          }
        },
        null,
        null,
      )
    }
  }
}
