package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType

/** What a piece of a code block holds. */
enum class CodeFragmentType {
  IMPORTS,
  CLASS,
  DECLARATION,
  BLOCK,
  COMMENT,
}

/** A piece of a code block, in [language], of the kind [type]. */
data class CodeFragment(val language: MimeType, val type: CodeFragmentType, val text: String)
