package com.android.studio.ml.suggestion.session

import com.intellij.openapi.Disposable

/**
 * The review of proposed changes in an editor, one control at a time: the [activeControl] is the one the user acts on
 * now (null once all are decided). Disposing the session takes its controls away.
 */
interface SuggestionControlSession : Disposable {
  val activeControl: SuggestionControl?

  /** One change under review. */
  interface SuggestionControl {
    /** Whether it shows on screen now. */
    val isVisible: Boolean
  }
}
