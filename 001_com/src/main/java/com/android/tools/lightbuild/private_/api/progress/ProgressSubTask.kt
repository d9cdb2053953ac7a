package com.android.tools.lightbuild.private_.api.progress

/**
 * Represents a specific task/file inside the updating CLI area.
 *
 * Implementations of this interface can control the lifecycle of a progress entry,
 * updating its text label, progress count, total size, or removing it from view.
 */
interface ProgressSubTask {
  /**
   * The text label shown to the user (e.g. file name or action description).
   */
  var text: String

  /**
   * Number of items/units completed (e.g. bytes downloaded or files processed).
   */
  var completed: Long

  /**
   * Total number of items/units expected (e.g. total file size or expected items).
   */
  var total: Long?

  /**
   * Removes this task's visual representation from the rendering area.
   */
  fun remove()
}
