/*
 * Holds one plan step's Compose state for the timeline: its title, status, description, affected
 * files, work log and current thinker activity. `appendChunk` and `replaceChunk` both feed the
 * work log, point `thinkerState` at the newest thinking or tool-call chunk, and merge a tool
 * call's file changes into `affectedFiles`. `fromStep` builds the starting state from a
 * `PlanStep`.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.ChunkContainer
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk.Text
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk.Thinking
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk.ToolCall
import com.google.aiplugin.agents.tools.plan.PlanStep
import com.google.aiplugin.agents.tools.plan.PlanStepState
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.thisLogger
import kotlin.io.path.name

data class PlanStepChunk(
  val title: String,
  val state: MutableState<StepState>,
  val descriptionChunks: SnapshotStateList<ComposeChunk>,
  val summaryChunks: List<ComposeChunk>,
  val affectedFiles: SnapshotStateList<AffectedFile>,
  val workLogChunks: SnapshotStateList<ComposeChunk>,
  val thinkerState: MutableState<ThinkerState>,
  val projectProvider: ProjectProvider,
  override val messageId: Long,
  override val metadata: SmlMetadata,
) : ComposeChunk, ChunkContainer {
  /** Whether this step is expanded in the timeline. */
  val expandedState: MutableState<ExpandedState> = mutableStateOf(ExpandedState.COLLAPSED)

  enum class ExpandedState {
    /** The step is collapsed. */
    COLLAPSED,

    /** The step was expanded automatically. */
    EXPANDED_AUTOMATICALLY,

    /** The step was expanded by the user. */
    EXPANDED_BY_USER,
  }

  /**
   * Returns a copy of the work log only. It leaves out the description and summary chunks, and
   * later appends do not change the list a caller already holds.
   */
  override val chunks
    get() = workLogChunks.toList()

  override fun appendChunk(chunk: ComposeChunk) {
    when (chunk) {
      is Thinking -> {
        thinkerState.value = ThinkerState.Thinking(chunk)
      }
      is ToolCall<*> -> {
        thinkerState.value = ThinkerState.CallingTool(chunk)
      }
      else -> {}
    }
    // Every chunk type is logged. Only `Thinking` and `ToolCall` chunks change `thinkerState`, so
    // other chunks leave the previous activity shown.
    workLogChunks.add(chunk)
    updateAffectedFiles(chunk)
  }

  private fun updateAffectedFiles(newChunk: ComposeChunk) {
    when (newChunk) {
      is ToolCall<*> -> {
        // `distinctBy` drops repeated paths within this call, and the filter drops paths already
        // listed. For example, a call touching `a.kt` twice plus `b.kt`, with `a.kt` already
        // present, adds only `b.kt`. Icon lookup runs inside a read action.
        val newAffectedFiles =
          newChunk.fileChanges
            .distinctBy { it.path }
            .filter { file ->
              affectedFiles.none { existingFile -> existingFile.path == file.path }
            }
            .map { file ->
              AffectedFile(
                file.path,
                file.virtualFile,
                file.path.name,
                runReadAction { KnownIcon.forFile(file, projectProvider) },
              )
            }
        affectedFiles.addAll(newAffectedFiles)
      }
      else -> {}
    }
  }

  override fun replaceChunk(old: ComposeChunk, new: ComposeChunk) {
    when (new) {
      is ToolCall<*> -> {
        thinkerState.value = ThinkerState.CallingTool(new)
      }
      else -> {}
    }
    // If `old` is not found, nothing is replaced and affected files stay as they were. A
    // `ToolCall` has still already updated `thinkerState` above.
    val index = workLogChunks.indexOf(old)
    if (index < 0) {
      return
    }
    workLogChunks[index] = new
    updateAffectedFiles(new)
  }

  companion object {
    /**
     * Starts with the description as the only description chunk, with empty summary, affected
     * files and work log lists, no thinker activity, and `SmlMetadata.NONE`.
     */
    fun fromStep(planStep: PlanStep, projectProvider: ProjectProvider, messageId: Long) =
      PlanStepChunk(
        planStep.title,
        mutableStateOf(
          when (planStep.status) {
            PlanStepState.ONGOING -> StepState.Ongoing
            PlanStepState.DONE -> StepState.Done
            PlanStepState.CANCELLED -> StepState.Cancelled
            // A `PLANNED` status logs an error and falls back to `Ongoing`, so a chunk is still
            // built.
            PlanStepState.PLANNED -> {
              thisLogger().error("Not expected to render a PLANNED step chunk")
              StepState.Ongoing
            }
          }
        ),
        mutableStateListOf(
          Text(planStep.description, emptyList(), emptyList(), messageId, SmlMetadata.NONE)
        ),
        emptyList(),
        SnapshotStateList(),
        SnapshotStateList<ComposeChunk>(),
        mutableStateOf(ThinkerState.None),
        projectProvider,
        messageId,
        SmlMetadata.NONE,
      )
  }
}
