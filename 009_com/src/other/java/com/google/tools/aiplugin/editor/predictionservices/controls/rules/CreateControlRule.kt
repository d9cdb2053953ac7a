/*
 * Defines a sealed family of rules that each turn a grouped change into editor suggestion
 * controls, paired with the diff chunks those controls cover. Every call goes through create,
 * which checks the change's grouping justification against the rule's declared set before handing
 * off to the subclass's doCreate. An empty result means the rule did not produce anything for that
 * change. The companion keeps the six rules in their priority order.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.GroupingJustification
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlCreator
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.VisibleForTesting

sealed class CreateControlRule(
  @VisibleForTesting val supportedJustifications: Set<GroupingJustification>,
) {
  fun create(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    factory: EditorSuggestionControlFactory,
    aggregationPolicy: ControlCreator.AggregationPolicy,
  ): List<ControlWithChunks> {
    // Unsupported justifications return an empty list without reaching doCreate, so
    // implementations can assume the justification is one they declared.
    if (anchoredGroupedChange.justification !in supportedJustifications) return emptyList()

    return doCreate(anchoredGroupedChange, editor, project, factory, aggregationPolicy)
  }

  /**
   * Implementations return an empty list to decline a change that passed the justification check
   * but does not have the shape they handle.
   */
  protected abstract fun doCreate(
    anchoredGroupedChange: AnchoredGroupedChange,
    editor: Editor,
    project: Project,
    factory: EditorSuggestionControlFactory,
    aggregationPolicy: ControlCreator.AggregationPolicy,
  ): List<ControlWithChunks>

  companion object {
    /** List of the [CreateControlRule] to try in a prioritized order. */
    val PRIORITIZED_RULE_LIST =
      listOf(
        ReplacementControlForSingleLineReplacements,
        ModificationGroupInlineRule,
        InsertionForSmallSingleLineChanges,
        DeletionControlForSingleLineDeletions,
        SingleCommentChange,
        FullLineBlockRendering,
      )
  }
}
