package com.android.tools.lightbuild.private_.api.progress

import com.github.ajalt.mordant.animation.progress.ProgressTask
import com.github.ajalt.mordant.rendering.TextAlign
import com.github.ajalt.mordant.widgets.progress.ProgressBarDefinition
import com.github.ajalt.mordant.widgets.progress.completed
import com.github.ajalt.mordant.widgets.progress.percentage
import com.github.ajalt.mordant.widgets.progress.progressBar
import com.github.ajalt.mordant.widgets.progress.progressBarContextLayout
import com.github.ajalt.mordant.widgets.progress.text

/**
 * An implementation of [ProgressSubTask] that visually renders download tasks using the Mordant CLI UI library.
 *
 * It formats the visual log lines to display task text context on the left, a dynamic percentage readout,
 * a filling progress bar representation, and a completed bytes indicator.
 *
 * The visual layout depends on whether it represents a dynamic file download (downloadLayout, with byte counters)
 * or a static info line (textLayout, with just the text name).
 *
 * @property task The underlying Mordant progress task controlling refresh events.
 * @property onRemove Lambda closure called to unregister the task from the active terminal updates.
 */
class MordantProgressSubTask(
  private val task: ProgressTask<String>,
  private val onRemove: (ProgressTask<String>) -> Unit,
) : ProgressSubTask {
  /**
   * Updates and reads the text description line mapped to the context string of the task.
   */
  override var text: String
    get() = task.context
    set(value) {
      // All writes go through task.update, so each change reaches the task that Mordant renders.
      task.update { context = value }
    }

  /**
   * Getter for completed bytes delegates to task.completed. Setter updates the terminal task elements.
   */
  override var completed: Long
    get() = task.completed
    set(value) {
      task.update { completed = value }
    }

  /**
   * Getter for total bytes expectation delegates to task.total. Setter updates the terminal boundaries.
   */
  override var total: Long?
    get() = task.total
    set(value) {
      task.update { total = value }
    }

  /**
   * Removes this sub task row from the rendering area by executing its removal closure.
   */
  override fun remove() = onRemove(task)

  companion object {
    /**
     * Mordant layout definition defining rendering configuration for static information text lines.
     */
    val textLayout: ProgressBarDefinition<String> = progressBarContextLayout<String>(alignColumns = false) {
      // This layout shows only the context string, with no percentage, bar or byte count.
      text(TextAlign.LEFT) { context }
    }

    /**
     * Mordant layout definition defining rendering columns for active progress tasks.
     * Includes space-padded text, percents, filled block bars, and the completed count with a "B" suffix.
     */
    val downloadLayout: ProgressBarDefinition<String> = progressBarContextLayout<String>(alignColumns = false) {
      // The text column is always exactly 50 characters, because columns are not aligned across
      // rows. A 12-character name gets 38 trailing spaces, and a 70-character name loses its last
      // 20, so the percentage and bar start at the same position on every row.
      text(TextAlign.LEFT) { context.padEnd(50).take(50) }
      percentage()
      progressBar()
      // Shows the completed count with a "B" suffix.
      completed("B")
    }
  }
}
