package com.google.tools.aiplugin.editor.predictionservices.controls

import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.controls.EditorSuggestionControlFactory
import com.android.studio.ml.suggestion.grouping.GroupedChange
import com.android.studio.ml.suggestion.grouping.toGroupedChanges
import com.google.tools.aiplugin.editor.predictionservices.controls.rules.CreateControlRule
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

@Service(Service.Level.PROJECT)
class ControlCreator(private val project: Project) {

  /**
   * Chooses the controls for the given [AnchoredDiffChunk]s.
   *
   * The procedure:
   * 1. Grouping
   * <br></br>Apply grouping to anchored chunks.
   *
   * 2. Per group control creation.
   * <br></br>The method runs all registered [CreateControlRule] in priority order. First rule which
   * returns not null control is chosen. If some group gets no control, the controls created so far
   * are disposed and every chunk gets its own block replacement control instead.
   *
   * 3. Combine GROUPS into the final list of controls and return it.<br></br>
   */
  fun createControls(
    anchoredChunks: List<AnchoredDiffChunk>,
    editor: Editor,
  ): List<ControlWithChunks> {
    val editorSuggestionControlFactory = EditorSuggestionControlFactory.getInstance(project)
    val controls =
      createForGroupedChanges(
        anchoredChunks.toGroupedChanges(),
        editor,
        editorSuggestionControlFactory,
      )
    // Null means at least one group had no control; grouped and per-chunk controls are never mixed
    // in one result.
    if (controls != null) {
      return controls
    }

    // Fall back to one block replacement per chunk if a grouped control wasn't created.
    return anchoredChunks.map {
      ControlWithChunks(
        editorSuggestionControlFactory.createBlockReplacement(it, editor),
        listOf(it),
      )
    }
  }

  /**
   * Apply [createForGroupedChange] for each group and if every group has Control, COMBINE the list
   * of controls in a list and return.
   */
  private fun createForGroupedChanges(
    changes: List<GroupedChange>,
    editor: Editor,
    editorSuggestionControlFactory: EditorSuggestionControlFactory,
  ): List<ControlWithChunks>? {
    // Stops at the first group without a control, so later groups are never tried and the list
    // ends up shorter than changes.
    val result = buildList {
      for (change in changes) {
        val control =
          createForGroupedChange(change, editor, editorSuggestionControlFactory) ?: break
        add(control)
      }
    }
    // Either all controls were created or some change set got no control.
    return if (result.size == changes.size) {
      result
    } else {
      // Not every change got a control, so dispose the controls already created.
      result.forEach { controlWithChunks ->
        Disposer.dispose(controlWithChunks.control as Disposable)
      }
      null
    }
  }

  /**
   * Returns the control of the first rule in [CreateControlRule.PRIORITIZED_RULE_LIST] that
   * creates one for the group, or null.
   */
  private fun createForGroupedChange(
    change: GroupedChange,
    editor: Editor,
    editorSuggestionControlFactory: EditorSuggestionControlFactory,
  ): ControlWithChunks? {
    // Rule order decides the outcome: once a rule returns a control, later rules are not called.
    return CreateControlRule.PRIORITIZED_RULE_LIST
      .firstNotNullOfOrNull { rule -> rule.create(change, editor, editorSuggestionControlFactory) }
  }

  companion object {
    /**
     * One instance per project, held by the project's service container.
     */
    fun getInstance(project: Project): ControlCreator = project.service()
  }
}
