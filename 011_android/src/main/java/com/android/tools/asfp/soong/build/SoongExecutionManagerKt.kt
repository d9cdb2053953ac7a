@file:JvmName("SoongExecutionManagerKt")

package com.android.tools.asfp.soong.build

import java.nio.file.Files
import java.nio.file.Path

fun goalsFor(manager: SoongExecutionManager, targets: Collection<String>): List<BuildGoal> =
  BuildGoals.of(targets, !manager.phoniesUnknown)

/**
 * The chunk limit is 1024 * 128 - 14 = 131058. A goal is checked as a path under buildTop. The
 * last callback sets phoniesUnknown, which flips the flag goalsFor passes on.
 */
suspend fun buildInChunks(
  manager: SoongExecutionManager,
  buildTop: Path,
  goals: List<BuildGoal>,
  build: suspend (chunk: List<BuildGoal>, listener: BuildGoalsListener) -> TaskStatus,
  onBuilt: suspend (chunk: List<BuildGoal>, status: TaskStatus) -> Unit = { _, _ -> },
): TaskStatus =
  BuildGoals.buildInChunks(
    goals,
    1024 * 128 - 14,
    build,
    onBuilt,
    { goal: String -> Files.exists(buildTop.resolve(goal)) },
    { manager.phoniesUnknown = true },
  )
