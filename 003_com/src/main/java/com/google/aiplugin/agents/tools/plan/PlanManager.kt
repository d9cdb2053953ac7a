package com.google.aiplugin.agents.tools.plan

import java.util.concurrent.ConcurrentHashMap

/** A plan's steps and which of them are done. */
data class Plan(val steps: List<String>, val completed: Set<Int> = emptySet(), val stepStates: List<PlanStep> = emptyList()) {
  /** A plan of [uiSteps], as the new-project agent's plan tools give it; its done steps are completed. */
  constructor(uiSteps: List<PlanStep>) :
    this(uiSteps.map { it.description }, uiSteps.withIndex().filter { it.value.status == PlanStepState.DONE }.map { it.index + 1 }.toSet(), uiSteps)
}

/** The plan as the model reads it: its steps, numbered from 1, each marked done or not. */
fun Plan.promptString(): String =
  steps.withIndex().joinToString("; ", prefix = "[", postfix = "]") { (i, step) -> "${i + 1}. $step (${if (i + 1 in completed) "done" else "to do"})" }

/** The plans of the agent sessions, by session id. */
object PlanManager {
  private val plans = ConcurrentHashMap<String, Plan>()

  fun getPlan(sessionId: String?): Plan? = sessionId?.let { plans[it] }

  fun setPlan(sessionId: String, plan: Plan) {
    plans[sessionId] = plan
  }

  fun addPlan(sessionId: String, plan: Plan) = setPlan(sessionId, plan)

  fun clearPlan(sessionId: String) {
    plans.remove(sessionId)
  }

  /** Sets the state of the step [stepId] of the session's plan. */
  fun updateStepState(sessionId: String, stepId: String, state: PlanStepState) {
    plans.computeIfPresent(sessionId) { _, plan -> Plan(plan.stepStates.map { if (it.id == stepId) it.copy(status = state) else it }) }
  }
}
