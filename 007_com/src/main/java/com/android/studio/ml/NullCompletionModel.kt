/*
 * Returns the empty response for every completion request and supports no language.
 */
package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

/** A [CompletionModel] that always produces empty completions */
object NullCompletionModel : CompletionModel {
  override suspend fun complete(req: SmlCodeCompletionRequest) = SmlCodeCompletionResponse.EMPTY

  override fun isSupportedLanguage(mimeType: MimeType) = false

  /**
   * Overrides nothing, so each flag keeps its CompletionFlags default.
   */
  override fun flags(): CompletionFlags = object : CompletionFlags {}
}
