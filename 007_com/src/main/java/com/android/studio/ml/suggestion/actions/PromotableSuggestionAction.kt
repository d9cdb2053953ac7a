package com.android.studio.ml.suggestion.actions

import com.intellij.openapi.actionSystem.DataContext

/**
 * A suggestion action that can be promoted when [shouldPromote] returns true
 * for the given [DataContext].
 */
interface PromotableSuggestionAction {
  /**
   * Implementations return false when the context has no editor or session.
   */
  fun shouldPromote(dataContext: DataContext): Boolean
}
