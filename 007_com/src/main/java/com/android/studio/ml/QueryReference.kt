package com.android.studio.ml

import com.android.studio.ml.util.ReferenceIcon

/**
 * Models the notion of a grounding source such as a screenshot, code, documentation, etc. The
 * root-hierarchy of grounding sources is determined by a [Category].
 */
sealed interface QueryReference {

  /** Groups different query grounding sources. */
  enum class Category(val title: String, val description: String) {
    /**
     * Titles and descriptions are literal strings, not bundle messages, so they stay unlocalized.
     */
    FILES("Files", "Add a reference to a file"),
    FOLDERS("Folders", "Add a reference to a folder"),
    TOOLS("Tools", "Connect APIs and data"),
    /**
     * PromptLibraryReference reports this category, and its prompt text is inserted at the cursor.
     */
    PROMPT_LIBRARY("Prompt Library", "Inject Saved Prompt text at cursor"),
    REMOTE_CONTEXT("Remote context", "Provided by your organisation"),
  }

  /** Returns a category to which the reference belongs to. */
  val category: Category

  /** Returns a shorter name for presenting in places like the drop down list. */
  val shortName: String

  /** Returns a more verbose name that can contain more name details. */
  val detailedName: String

  /** Returns a string that as-is gets injected into the final query input text. */
  val promptString: String

  /** Returns a reference to icon. */
  val icon: ReferenceIcon?
}
