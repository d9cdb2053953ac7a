/*
 * Turns an edit script of anchored diff chunks into editor suggestion controls for one project.
 * The project's EditorSuggestionControlFactory does the grouping, and each control it returns is
 * paired with its own chunks. AggregationPolicy gives each constant a readable label for list
 * display.
 */
package com.google.tools.aiplugin.editor.predictionservices.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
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

    /**
     * Builds a label from the constant name, for example FIRST_CONTROL_SEPARATE becomes "first
     * control separate" and then "First control separate".
     */
    private val presentableName: String
      get() = name.lowercase().replace('_', ' ').replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }

    companion object {
      /**
       * Shows each policy in a list or combo box by its presentable name, which is private but
       * reachable here because the renderer is inside the enum.
       */
      val LIST_CELL_RENDERER: SimpleListCellRenderer<AggregationPolicy> =
        SimpleListCellRenderer.create("") { value: AggregationPolicy -> value.presentableName }
    }
  }

  /**
   * Builds the controls for one edit script (the prediction's chunks anchored in the editor's document); the
   * suggestion control factory groups the changes by their shape and picks each group's control.
   */
  fun createControlsFromEditScript(
    editScript: List<AnchoredDiffChunk>,
    editor: Editor,
    aggregationPolicy: AggregationPolicy
  ): List<ControlWithChunks> {
    val controlFactory = EditorSuggestionControlFactory.getInstance(project)

    // Stores each control's chunk list beside the control, and keeps the factory's order of
    // controls.
    return controlFactory.create(editScript, editor).map { ControlWithChunks(it, it.chunks) }
  }
}
