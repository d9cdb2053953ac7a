package com.google.aiplugin.agents.tools.plan

import java.util.concurrent.ConcurrentHashMap

/** A plan's steps and which of them are done. */
data class Plan(val steps: List<String>, val completed: Set<Int> = emptySet())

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
}
