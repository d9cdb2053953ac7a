package com.google.tools.aiplugin.editor.predictionservices.controls.rules

import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.android.studio.ml.suggestion.grouping.GroupedChange
import com.google.tools.aiplugin.editor.predictionservices.controls.ControlWithChunks
import com.intellij.openapi.editor.Editor
import org.jetbrains.annotations.VisibleForTesting
import kotlin.reflect.KClass

/** Defines a rule or set of rules by which an suggestion control should be created. */
sealed class CreateControlRule(supportedTypes: Set<KClass<out GroupedChange>>) {
  @VisibleForTesting val supportedTypes = supportedTypes

  /**
   * Creates an control for the given grouped change around the anchor of the [GroupedChange],
   * and returns the control and the chunks represented by that control, or null if the type of
   * the [GroupedChange] is not supported or the rule cannot handle it.
   */
  fun create(
    groupedChange: GroupedChange,
    editor: Editor,
    factory: EditorSuggestionControlFactory
  ): ControlWithChunks? {
    // The lookup compares the exact runtime class, so a subclass of a supported type does not
    // match and the rule returns null.
    if (!supportedTypes.contains(groupedChange::class)) {
      return null
    }
    // This can still return null when the rule rejects the change. Callers then move on to the
    // next entry in PRIORITIZED_RULE_LIST.
    return doCreate(groupedChange, editor, factory)
  }

  /**
   * Creates an control for the given grouped change around the anchor of the [GroupedChange],
   * and returns the control and the chunks represented by that control.
   */
  protected abstract fun doCreate(
    groupedChange: GroupedChange,
    editor: Editor,
    factory: EditorSuggestionControlFactory
  ): ControlWithChunks?

  companion object {

    /**
     * A [List] of rules that are able to create controls for a [GroupedChange], in prioritized order
     * i.e. `PRIORITIZED_RULE_LIST[0]` should be the highest priority rule for any given
     * GroupedChange.
     */
    val PRIORITIZED_RULE_LIST: List<CreateControlRule> =
      listOf(
        ModificationGroupInlineRule,
        ModificationBlockSingleLineRule,
        ModificationBlockAsBlockRule,
        FullLineBlockRendering
      )
  }
}
