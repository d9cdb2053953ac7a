package com.android.studio.ml

import com.android.studio.ml.util.ReferenceIcon

/**
 * A text-based [QueryReference] to a prompt library item, that can be added to a query using a
 * slash command.
 */
class PromptLibraryReference(name: String, promptText: String) : QueryReference {

  override val category = QueryReference.Category.PROMPT_LIBRARY
  override val shortName = name
  override val detailedName = name
  /**
   * The full prompt text, not the name, is what gets injected into the query.
   */
  override val promptString = promptText
  /**
   * Prompt library items carry no icon.
   */
  override val icon: ReferenceIcon? = null
}
