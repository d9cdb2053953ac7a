package com.google.tools.aiplugin.editor.predictionservices.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.google.tools.aiplugin.editor.prediction.EditScript
import com.google.tools.aiplugin.editor.prediction.grouping.AnchoredGroupedChange
import com.google.tools.aiplugin.editor.prediction.grouping.toAnchoredChanges
import com.google.tools.aiplugin.editor.prediction.grouping.toGroupedChanges
import com.google.tools.aiplugin.editor.prediction.grouping.filter
import com.google.tools.aiplugin.editor.predictionservices.controls.hints.ProceedActionHintComponent
import com.google.tools.aiplugin.editor.predictionservices.controls.rules.CreateControlRule
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.ui.SimpleListCellRenderer

@Service(Service.Level.PROJECT)
class ControlCreator(private val project: Project) {
  companion object {
    fun getInstance(project: Project): ControlCreator = project.service<ControlCreator>()
  }

  enum class AggregationPolicy {
    NO_AGGREGATION,
    FIRST_CONTROL_SEPARATE,
    MAXIMAL_AGGREGATION;

    private val presentableName: String
      get() = name.lowercase().replace('_', ' ').replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

    companion object {
      val LIST_CELL_RENDERER: SimpleListCellRenderer<AggregationPolicy> =
        SimpleListCellRenderer.create("") { value: AggregationPolicy -> value.presentableName }
    }
  }

  /**
   * Builds the controls for one edit script, passing the policy to every rule so it decides how
   * chunks are combined into controls.
   */
  fun createControlsFromEditScript(
    editScript: EditScript,
    editor: Editor,
    aggregationPolicy: AggregationPolicy
  ): List<ControlWithChunks> {
    val controlFactory = EditorSuggestionControlFactory.getInstance(project)

    // PSI access needs a read action; the file is null when the document has no PSI file.
    val file = runReadAction { PsiDocumentManager.getInstance(project).getPsiFile(editor.document) }
    // Filters the script, groups the changes by the PSI file, anchors them to the document, then
    // flattens each group's controls into one list.
    return editScript
      .filter()
      .toGroupedChanges(file)
      .toAnchoredChanges(editor.document)
      .flatMap { createForGroupedChange(it, editor, controlFactory, aggregationPolicy) }
  }

  /**
   * Rules run in priority order; the lazy sequence stops at the first rule that yields any
   * controls, so later rules are never evaluated.
   */
  private fun createForGroupedChange(
    change: AnchoredGroupedChange,
    editor: Editor,
    controlFactory: EditorSuggestionControlFactory,
    aggregationPolicy: AggregationPolicy
  ): List<ControlWithChunks> =
    CreateControlRule.PRIORITIZED_RULE_LIST.asSequence()
      .map { createControl -> createControl.create(change, editor, project, controlFactory, aggregationPolicy) }
      .firstOrNull { controls -> controls.isNotEmpty() }
    // If none of the rules work, fall back on displaying one control per diff chunk.
      ?: change.anchoredDiffChunks.map<AnchoredDiffChunk, ControlWithChunks> { diffChunk ->
        ControlWithChunks(
          controlFactory.createBlockReplacement(
            diffChunk,
            editor,
            ProceedActionHintComponent::forBlockControl
          ),
          listOf(diffChunk)
        )
      }
}
