package com.android.studio.ml.npa.tools

import kotlinx.serialization.Serializable

/** Where a task of the project plan stands. */
enum class TaskStatus { PENDING, IN_PROGRESS, COMPLETED, BLOCKED }

/** One task of the project plan, as the planner gives it (JSON) and plan.md keeps it. */
@Serializable
data class PlanStep(
  val id: String,
  val description: String,
  var status: TaskStatus = TaskStatus.PENDING,
  var detailedUpdates: String? = null,
  val acceptanceCriteria: List<String> = emptyList(),
  var startTimeMillis: Long? = null,
  var durationMillis: Long? = null,
)
