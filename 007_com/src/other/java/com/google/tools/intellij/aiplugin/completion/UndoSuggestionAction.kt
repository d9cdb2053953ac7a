/*
 * Undo-stack entry that forwards the IDE's undo and redo for one document to SuggestionManager,
 * tagged with the session it belongs to. Once this entry is disposed, it drops the session, so any
 * later undo or redo does nothing.
 */
package com.google.tools.intellij.aiplugin.completion

import com.intellij.openapi.Disposable
import com.intellij.openapi.command.undo.DocumentReference
import com.intellij.openapi.command.undo.UndoableAction
import com.intellij.openapi.util.Disposer

class UndoSuggestionAction(
  private val docRef: DocumentReference,
  private var suggestionSession: SuggestionSession? = null
) : UndoableAction, Disposable.Default {

  init {
    // Clears the reference when this action is disposed, which turns undo and redo into no-ops.
    Disposer.register(this, Disposable { suggestionSession = null })
  }

  override fun undo() {
    val session = suggestionSession ?: return
    SuggestionManager.getInstance().undoSuggestion(session)
  }

  override fun redo() {
    val session = suggestionSession ?: return
    SuggestionManager.getInstance().redoSuggestion(session)
  }

  override fun getAffectedDocuments(): Array<DocumentReference> {
    return arrayOf(docRef)
  }

  /**
   * Affects only the document in docRef.
   */
  override fun isGlobal(): Boolean = false
}
