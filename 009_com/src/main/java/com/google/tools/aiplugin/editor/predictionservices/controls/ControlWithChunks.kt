/*
 * Holds a suggestion control together with the anchored diff chunks it covers, as ControlCreator
 * produces them.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControl

data class ControlWithChunks(
  val control: EditorSuggestionControl,
  val chunks: List<AnchoredDiffChunk>
)
