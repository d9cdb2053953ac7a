/*
 * Project service that turns anchored diff chunks into editor suggestion controls. When the
 * smart-grouping flag is on, it groups the chunks and maps each group to a block, inline or
 * aggregate control. If any group yields no control, it disposes the partial result and falls back
 * to one block replacement per chunk. In that fallback, chunks whose control cannot be created are
 * dropped rather than failing the whole call.
 */
package com.android.studio.ml.suggestion.controls

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.suggestion.AnchoredDiffChunk
import com.android.studio.ml.suggestion.grouping.GroupedChange
import com.android.studio.ml.suggestion.grouping.toGroupedChanges
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

@Service(Service.Level.PROJECT)
internal class EditorSuggestionControlFactory private constructor(
  private val project: Project
) {

  companion object {
    fun getInstance(project: Project): EditorSuggestionControlFactory = project.service()
  }

  fun create(anchoredChunks: List<AnchoredDiffChunk>, editor: Editor): List<EditorSuggestionControl> {
    if (StudioBotFlags.getInstance().isSuggestionSmartGroupingEnabled) {
      val controls = createSmartGroupControls(anchoredChunks, editor)

      // An empty list means grouping failed or there was nothing to group, so the per-chunk path
      // runs instead.
      if (controls.isNotEmpty()) {
        return controls
      }
    }

    return anchoredChunks.mapNotNull { createBlockReplacement(it, editor) }
  }

  private fun createInlineReplacement(anchoredChunk: AnchoredDiffChunk, editor: Editor): EditorSuggestionControl? {
    return InlineReplacementSuggestionControl.create(anchoredChunk, project, editor)
  }

  private fun createBlockReplacement(anchoredChunk: AnchoredDiffChunk, editor: Editor): EditorSuggestionControl? {
    return BlockReplacementSuggestionControl.create(anchoredChunk, project, editor)
  }

  private fun createAggregate(childSuggestions: List<EditorSuggestionControl>): EditorSuggestionControl {
    return AggregateEditorSuggestionControl(childSuggestions)
  }

  private fun createSmartGroupControls(anchoredChunks: List<AnchoredDiffChunk>, editor: Editor): List<EditorSuggestionControl> {
    val groupedChanges = anchoredChunks.toGroupedChanges()
    val controls = groupedChanges.mapNotNull { groupedChange ->
      when(groupedChange) {
        is GroupedChange.AdditionGroup,
        is GroupedChange.DeletionGroup,
        is GroupedChange.ReplacementGroup -> {
          // Additions, deletions and replacements each get one block control, anchored on the
          // group's first change after passing through the group's getAdjustedAnchor.
          createBlockReplacement(
            groupedChange.getAdjustedAnchor(groupedChange.changes.first().sourceChunk),
            editor
          )
        }
        is GroupedChange.ModificationGroup -> groupedChange.toSuggestionControl(editor)
        is GroupedChange.ModificationBlock -> groupedChange.toSuggestionControl(editor)
      }
    }

    // mapNotNull drops groups that gave no control, so a size mismatch shows that at least one
    // group failed.
    if (controls.size != groupedChanges.size) {
      // Clean up any controls we did produce and return an empty list to
      // indicate that we've failed to produce smart group diffs.
      controls.forEach { Disposer.dispose(it) }
      return emptyList()
    }

    return controls
  }

  private fun GroupedChange.ModificationGroup.toSuggestionControl(editor: Editor): EditorSuggestionControl? {
    val adjustedAnchors = mutableMapOf<AnchoredDiffChunk, AnchoredDiffChunk>()
    val controls = changes.mapNotNull { groupedChange ->
      val originalAnchor = groupedChange.sourceChunk
      // Several changes can share one source chunk; caching adjusts the anchor once per chunk and
      // reuses it.
      val anchor = adjustedAnchors.computeIfAbsent(originalAnchor) {
        getAdjustedAnchor(originalAnchor)
      }

      // Each change becomes its own inline control on the anchor adjusted for changes within its
      // line.
      createInlineReplacement(groupedChange.adjustAnchorForChangesWithinLine(anchor), editor)
    }

    if (controls.size != changes.size) {
      // Clean up any controls we did produce and return null to
      // indicate that we've failed to aggregate them.
      controls.forEach { Disposer.dispose(it) }
      return null
    }

    // A single control is returned unwrapped; more than one are combined into one aggregate.
    return if (controls.size == 1) controls[0] else createAggregate(controls)
  }

  private fun GroupedChange.ModificationBlock.toSuggestionControl(editor: Editor): EditorSuggestionControl? {
    val adjustedAnchor = getAdjustedAnchor(changes.first().sourceChunk)

    // Only a one-change block is shown inline; larger blocks become one block replacement on the
    // first change's adjusted anchor.
    return if (changes.size == 1) {
      createInlineReplacement(changes.single().adjustAnchorForChangesWithinLine(adjustedAnchor), editor)
    } else {
      createBlockReplacement(adjustedAnchor, editor)
    }
  }
}
