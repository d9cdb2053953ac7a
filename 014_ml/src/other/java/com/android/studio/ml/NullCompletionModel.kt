package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

/**
 * Empty completion model. Will not provide any completions, and completions requests should be disabled.
 */
internal object NullCompletionModel : CompletionModel {
  override suspend fun complete(req: SmlCodeCompletionRequest) = SmlCodeCompletionResponse.EMPTY

  /**
   * Returning false for every MIME type marks all languages as unsupported.
   */
  override fun isSupportedLanguage(mimeType: MimeType) = false
}
