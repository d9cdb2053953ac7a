package com.google.studiobot.agentsdk.trajectory

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.tools.Response

/**
 * Implementation of [ToolCallStep] that holds the state of a tool call.
 *
 * This object is internally mutable to allow the framework to update its state, such as when
 * transitioning from `PENDING` to `RUNNING` when a payload is attached.
 */
class MutableToolCallStep(
  override val toolName: String,
  override val args: Map<String, Any?>,
  override val id: String,
) : CompressibleStep(), ToolCallStep {

  /**
   * Writing _payload directly attaches a payload without changing status.
   */
  internal var _payload: ToolCallPayload<out Any>? by mutableStateOf(null)

  override var payload: ToolCallPayload<out Any>?
    get() = _payload
    set(value) {
      // Any assignment through payload sets status to RUNNING, even for null or a step that is
      // already DONE.
      _payload = value
      status = StepStatus.RUNNING
    }

  /** Shows [payload] as this call's progress (through [payload]'s setter). */
  fun updatePayload(payload: ToolCallPayload<out Any>) {
    this.payload = payload
  }

  /**
   * Starts as PENDING until a payload is attached.
   */
  override var status: StepStatus by mutableStateOf(StepStatus.PENDING)

  /**
   * Stays null until a response is set.
   */
  override var response: Response? by mutableStateOf(null)

  /** Returns [StepType.TOOL_CALL]. */
  override val type: StepType
    get() = StepType.TOOL_CALL

  override fun toString() =
    "MutableToolCallStep(toolName='$toolName', args=$args, response=$response)"
}
