package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.android.studio.ml.suggestion.grouping.GroupedChange
import com.android.studio.ml.suggestion.grouping.LineLevelChange
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor

/**
 * Rule that will create a multi-line block replacement control for any group of a multi-line (but
 * still continuous) set of modifications, on a *single* chunk.
 *
 * More specifically, the following criteria must be met to use this strategy:
 *
 * - There must be no additions or deletions
 * - All changes must belong to a single chunk
 * - The line numbers of all modified lines must be continuous
 *
 * This strategy will return null if not all of the above criteria are met for a given
 * [GroupedChange.ModificationBlock].
 *
 * Example diff that meets the above criteria:
 * ```
 * 323 323 {
 * 324     -    val intro = "On a scale of 1 to 5 stars, "
 *     324 +    val intro = "I give"
 * 325     -    val end = ", I give it"
 *     325 +    val end = "wah"
 * 326 326 }
 *```
 */
object ModificationBlockAsBlockRule :
  CreateControlRule(setOf(GroupedChange.ModificationBlock::class)) {

  override fun doCreate(
    groupedChange: GroupedChange,
    editor: Editor,
    factory: EditorSuggestionControlFactory
  ): ControlWithChunks? {
    // create only calls this for ModificationBlock. A direct call with any other type throws
    // IllegalArgumentException.
    require(groupedChange is GroupedChange.ModificationBlock)

    // The cast assumes every change is a Modification. An Addition or Deletion throws
    // ClassCastException instead of returning null.
    val chunks =
      groupedChange.changes.map { (it as LineLevelChange.Modification).sourceChunk }.distinct()
    // An empty change list gives no chunks, so it also returns null here.
    if (chunks.size != 1) {
      return null
    }

    var previousLineNumber: Int? = null
    for (change in groupedChange.changes) {
      change as LineLevelChange.Modification

      if (previousLineNumber == null) {
        previousLineNumber = change.lineNumber
        continue
      } else if (change.lineNumber != previousLineNumber + 1) {
        return null
      } else {
        previousLineNumber = change.lineNumber
      }
    }
    val control =
      factory.createBlockReplacement(groupedChange.getAdjustedAnchor(chunks.single()), editor)
    return ControlWithChunks(control, chunks)
  }
}
