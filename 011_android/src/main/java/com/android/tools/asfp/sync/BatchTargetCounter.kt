/*
 * Adds the total path count of a finished chunk's goals to a shared running total, whatever the
 * chunk's status, which may even be null.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.build.BuildGoal
import com.android.tools.asfp.soong.build.TaskStatus
import kotlin.jvm.internal.Ref

internal class BatchTargetCounter(private val numTargetsBuilt: Ref.IntRef) {

  operator fun invoke(
    chunk: List<BuildGoal>,
    res: TaskStatus?,
  ) {
    numTargetsBuilt.element += chunk.fold(0) { acc, goal -> acc + goal.paths.size }
  }
}
