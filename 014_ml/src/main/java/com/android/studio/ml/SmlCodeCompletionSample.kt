/*
 * Holds one scored code completion together with its citation URLs and prompt citation URIs.
 */
package com.android.studio.ml

import androidx.compose.runtime.internal.StabilityInferred
import com.intellij.openapi.util.UserDataHolderBase

@StabilityInferred(parameters = 0)
class SmlCodeCompletionSample(
  val completion: String,
  val score: Float,
  val citationUrl: List<String>,
  val promptCitationUris: List<PromptCitationUri>,
  ) : UserDataHolderBase()
