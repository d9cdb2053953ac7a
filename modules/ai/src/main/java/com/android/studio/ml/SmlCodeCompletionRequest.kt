package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType

/** A request for code completion at the caret: the text before it ([prompt]) and after it ([suffix]). */
data class SmlCodeCompletionRequest(
  val prompt: String,
  val suffix: String,
  val language: String,
  val mimeType: MimeType,
  val isUserRequest: Boolean,
  val localContextFiles: List<FileContext>,
  val filePath: String = "",
) {
  val prefix: String
    get() = prompt

  /** The caret's line holds nothing but whitespace, so a completion may span several lines. */
  val isOnBlankLine: Boolean
    get() = prompt.substringAfterLast('\n').isBlank() && suffix.substringBefore('\n').isBlank()
}
