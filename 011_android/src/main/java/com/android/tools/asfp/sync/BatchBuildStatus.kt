/*
 * Runs one chunk of build goals as a numbered batch. It bumps the shared batch counter, adds a
 * child tree node with its own console under the step's node, and builds the chunk's goal names
 * through a goals file, with BatchTaskRunner doing the run. The node is ended with a status that
 * matches the outcome, even when the build throws, and the build's TaskStatus is returned.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.soong.build.BuildGoal
import com.android.tools.asfp.soong.build.BuildGoalsListener
import com.android.tools.asfp.soong.build.SoongBuildTask
import com.android.tools.asfp.soong.build.TaskStatus
import com.android.tools.asfp.toolwindow.SoongSyncConsoleView
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException

internal class BatchBuildStatus(
  private val batches: Ref.IntRef,
  private val numTargetsBuilt: Ref.IntRef,
  private val syncTask: SoongSyncTask,
  private val step: SoongSyncTask.Step,
) {
  suspend operator fun invoke(
    chunk: List<BuildGoal>,
    listener: BuildGoalsListener,
  ): TaskStatus {
    // The counter is raised before it is read, so the first batch is numbered 1.
    batches.element++

    val idx = batches.element
    val targetCount = chunk.fold(0) { acc, goal -> acc + goal.paths.size }
    // numTargetsBuilt is only read here, so the range is correct only if the count is raised after
    // each batch. For example, with 10 targets built and goals with 3 and 2 paths, the name is
    // "targets 11-15".
    val nodeName = "targets ${numTargetsBuilt.element + 1}-${numTargetsBuilt.element + targetCount}"

    val currentNode =
      SoongSyncTaskTreeNode(
        "Batch ${idx}: $nodeName",
        SoongSyncConsoleView.create(
          syncTask.project,
          "Batch $idx",
        ),
      )

    syncTask.content.addChild(step.node, currentNode)
    syncTask.content.start(currentNode)

    val batchConsole = currentNode.consoleView
    val res =
      try {
        SoongBuildTask.withGoalsFile(
          syncTask.project,
          chunk.map { it.name },
          BatchTaskRunner(syncTask, batchConsole, idx, nodeName, listener)::invoke,
        )
      } catch (e: CancellationException) {
        syncTask.content.end(currentNode, SoongSyncTaskTreeNode.Status.CANCELLED)
        throw e
      } catch (e: Exception) {
        batchConsole.printErr(e.stackTraceToString())
        syncTask.content.end(currentNode, SoongSyncTaskTreeNode.Status.FAILURE)
        throw e
      }

    // Any status other than CANCELLED or SUCCESS is shown as FAILURE.
    when (res.status) {
      TaskStatus.CANCELLED ->
        syncTask.content.end(currentNode, SoongSyncTaskTreeNode.Status.CANCELLED)
      TaskStatus.SUCCESS -> syncTask.content.end(currentNode, SoongSyncTaskTreeNode.Status.SUCCESS)
      else -> syncTask.content.end(currentNode, SoongSyncTaskTreeNode.Status.FAILURE)
    }

    return res.status
  }
}
