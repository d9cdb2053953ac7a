package com.android.tools.asfp.projectSystem.preview

import com.android.tools.asfp.soong.build.BuildGoal
import com.android.tools.asfp.soong.build.TaskStatus

/**
 * Completion callback for a build chunk; does nothing.
 */
class PreviewBuildChunkDone {
  /**
   * Ignores both the chunk and its status; calling it has no effect.
   */
  suspend operator fun invoke(chunk: List<BuildGoal>, status: TaskStatus) {}
}
