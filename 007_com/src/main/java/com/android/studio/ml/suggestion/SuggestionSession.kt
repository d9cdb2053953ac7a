package com.android.studio.ml.suggestion

import com.intellij.openapi.Disposable
import com.intellij.util.concurrency.annotations.RequiresEdt

/**
 * Represents a code suggestion session for an Editor.
 *
 * Subscribers can use this API to access [ProposedSuggestion]s through
 * [SuggestionSessionEventListener]s.
 */
interface SuggestionSession : Disposable {

  fun addListener(listener: SuggestionSessionEventListener, parentDisposable: Disposable? = null)
  fun removeListener(listener: SuggestionSessionEventListener)
  fun hasActiveSuggestion(): Boolean

  /**
   * Unlike hasActiveSuggestion and the offset and text getters, this check is annotated to run
   * only on the event dispatch thread.
   */
  @RequiresEdt fun isActiveSuggestionVisible(): Boolean

  fun getActiveSuggestionStartOffset(): Int
  /**
   * Hint text and description are nullable, so callers must handle a missing value.
   */
  fun getActiveSuggestionHintText(): String?
  fun getActiveSuggestionDescription(): String?

  @RequiresEdt fun acceptActiveSuggestion()

  @RequiresEdt fun rejectActiveSuggestion()

  /** Cancels this suggestion session entirely. */
  @RequiresEdt fun cancel()

  /** Adds a diff group to the session. */
  @RequiresEdt fun addDiffGroup(diffGroup: DiffGroup)

  /** Removes the given diff group from the session. */
  @RequiresEdt fun removeDiffGroup(diffGroup: DiffGroup): Boolean

  /** Groups one or more diff chunks. */
  data class DiffGroup(val chunks: List<AnchoredDiffChunk>)
}
