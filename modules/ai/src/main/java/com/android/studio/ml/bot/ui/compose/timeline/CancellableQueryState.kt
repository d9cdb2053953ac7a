package com.android.studio.ml.bot.ui.compose.timeline

import com.google.aiplugin.agents.tools.plan.Plan

/** Whether a query is being answered, as the query box's stop button and the status line show it. */
sealed interface CancellableQueryState {
  /** No query is being answered; `CancellableQueryState.Idle` names the state without a plan. */
  sealed interface Idle : CancellableQueryState {
    companion object WithoutPlan : Idle

    /** Idle with the last query's [plan] still shown. */
    data class WithPlan(val plan: Plan) : Idle
  }

  /** A query is being answered; [message] tells what the model does now, [onCancel] stops it. */
  sealed interface Running : CancellableQueryState {
    val message: String
    val onCancel: () -> Unit
    val modelMessage: String
      get() = message

    fun cancel() = onCancel()

    fun copy(message: String): Running

    class WithoutPlan(override val message: String, override val onCancel: () -> Unit) : Running {
      override fun copy(message: String) = WithoutPlan(message, onCancel)
    }

    /** Running while the steps of [plan] are worked through. */
    class WithPlan(val plan: Plan, override val message: String, override val onCancel: () -> Unit) : Running {
      override fun copy(message: String) = WithPlan(plan, message, onCancel)
    }

    companion object {
      operator fun invoke(message: String, onCancel: () -> Unit): Running = WithoutPlan(message, onCancel)
    }
  }

  /** The query was stopped and its job is winding down. */
  data class Stopping(val message: String) : CancellableQueryState
}
