package com.google.studiobot.agentsdk.trajectory

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.ToolCall

import kotlinx.collections.immutable.toImmutableList

/**
 * Implementation of [ModelResponseStep] that holds a response from the language model.
 *
 * This step can contain the model's thinking process, a textual response, and any tool calls it
 * has decided to make.
 */
class ModelResponseStepImpl : CompressibleStep(), ModelResponseStep {

  /**
   * Each of these fields is Compose state and starts as null, so readers in composition update as
   * the response is filled in.
   */
  override var thoughtSignature: String? by mutableStateOf(null)

  override var thought: String? by mutableStateOf(null)

  override var text: String? by mutableStateOf(null)

  /** Returns the list of tool calls made by the model in this step. */
  override val toolCalls: List<ToolCall>
    get() = synchronized(toolCallList) { toolCallList.toImmutableList() }

  /**
   * Access is guarded by this list's own monitor. toolCalls returns an immutable snapshot, so
   * callers never see later additions.
   */
  private val toolCallList = mutableListOf<ToolCall>()

  /** Adds a [ToolCall] made by the model. */
  internal fun addToolCall(toolCall: ToolCall): Unit = synchronized(toolCallList) {
    // Holding the lock keeps additions from racing with snapshots taken through toolCalls.
    toolCallList.add(toolCall)
  }

  /** Returns the image data for multimodal responses, or null if the response is text-only. */
  override var image: Blob? by mutableStateOf(null)

  /** Returns [StepType.MODEL_RESPONSE] */
  override val type: StepType
    get() = StepType.MODEL_RESPONSE

  /** Steps are instantly completed. */
  override val status: StepStatus
    get() = StepStatus.DONE

  override fun toString() =
    "ModelResponseStepImpl(thoughtSignature=$thoughtSignature, thought=$thought, text=$text, " +
      "toolCalls=$toolCalls)"
}
