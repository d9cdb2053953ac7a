package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.android.studio.ml.suggestion.grouping.GroupedChange
import com.android.studio.ml.suggestion.grouping.LineLevelChange
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor

/**
 * Rule that will create an inline replacement control for a [GroupedChange.ModificationBlock]
 * that contains exactly one modified line.
 *
 * This control does *not* expect [LineLevelChange.Addition]s or [LineLevelChange.Deletion]s, only
 * [LineLevelChange.Modification]s.
 *
 * Example diff that would result in an inline replacement control would be:
 * ```
 *     322              - The author's use of...
 * 323     -    val ratingLiteral = "I rate it 5 stars."
 *     323 +    val ratingLiteral = "This extremely well written by brilliant author."
 * 324 324
 * ```
 */
object ModificationBlockSingleLineRule :
  CreateControlRule(setOf(GroupedChange.ModificationBlock::class)) {
  override fun doCreate(
    groupedChange: GroupedChange,
    editor: Editor,
    factory: EditorSuggestionControlFactory
  ): ControlWithChunks? {
    require(groupedChange is GroupedChange.ModificationBlock)

    // Blocks with more than one line are left for ModificationBlockAsBlockRule, which comes later
    // in the priority list.
    if (groupedChange.changes.size != 1) {
      return null
    }
    // This throws ClassCastException if the single change is not a Modification.
    val change = groupedChange.changes.single() as LineLevelChange.Modification
    val chunk = change.sourceChunk
    val control =
      factory.createInlineReplacement(change.adjustAnchorForChangesWithinLine(chunk), editor)
    // The factory may decline an inline control. Returning null lets a later rule render the line
    // as a block replacement.
    if (control == null) {
      return null
    }
    return ControlWithChunks(control, listOf(chunk))
  }
}
