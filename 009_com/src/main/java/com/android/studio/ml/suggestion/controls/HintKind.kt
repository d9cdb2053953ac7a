package com.android.studio.ml.suggestion.controls

/**
 * [HintKind] specifies how the hint of an [EditorSuggestionControl] is shown.
 */
sealed interface HintKind
