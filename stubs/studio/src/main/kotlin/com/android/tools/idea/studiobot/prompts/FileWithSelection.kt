// Stand-in for the IDE's LLM API FileWithSelection: a file's text with the part selected in it, for code generation.
package com.android.tools.idea.studiobot.prompts

import com.android.tools.idea.studiobot.MimeType

data class FileWithSelection(
  val fileContext: String,
  val selectedText: String? = null,
  val relativePath: String? = null,
  val mimeType: MimeType? = null,
) {
  /** The selected text, under the name some callers give it. */
  val selected: String?
    get() = selectedText
}
