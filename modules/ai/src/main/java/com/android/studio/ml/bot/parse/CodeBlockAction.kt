package com.android.studio.ml.bot.parse

/** What the user can do with a code block of an answer. */
enum class CodeBlockAction {
  APPLY_CHANGES,
  ACCEPT_CHANGES,
  INSERT_AT_CURSOR,
  NEW_FILE,
  SCRATCH_FILE,
  INSERT_MANIFEST,
  INSERT_RESOURCES,
  ADD_DEPENDENCIES,
  MERGE_SUGGESTION,
  MERGE_SUGGESTION_DOCS_ONLY,
}
