package com.android.studio.ml.suggestion.controls

/** A hint kind marking a suggestion as rendered by its control. */
internal object RenderedByControl : HintKind
