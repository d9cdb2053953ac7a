/*
 * Holds one ask_user call's state in a MutableStateFlow that starts as WaitingAnswer.
 * onOptionsSubmit and cancel replace that state, and handle suspends until it leaves
 * WaitingAnswer, then returns it as JSON.
 */
package com.google.aiplugin.agents.tools.ui

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.first

internal class AskUserToolHandlerImpl(private val args: AskUserTool.Args) : AskUserToolHandler,
  ToolHandler {

  private val _state: MutableStateFlow<AskUserToolState>

  override val state: StateFlow<AskUserToolState>

  override val question: String
    get() = args.question

  init {
    // For example, "multi_choice" maps to MULTIPLE_CHOICE, while any other spelling, such as
    // "multiple", throws during construction.
    val type =
      when (args.answer_type) {
        "single_choice" -> AskUserToolState.WaitingAnswer.Type.SINGLE_CHOICE
        "multi_choice" -> AskUserToolState.WaitingAnswer.Type.MULTIPLE_CHOICE
        else -> throw IllegalArgumentException("Unknown answer type: ${args.answer_type}")
      }
    _state = MutableStateFlow(AskUserToolState.WaitingAnswer(type, args.options))

    // Read-only view of the same flow, so outside code cannot set the state.
    state = _state
  }

  override fun onOptionsSubmit(options: List<String>) {
    // Overwrites any earlier state; a later cancel or submit replaces this one.
    _state.value = AskUserToolState.Answered(options)
  }

  override fun cancel() {
    _state.value = AskUserToolState.Canceled()
  }

  /**
   * StateFlow replays its current value, so an already answered or cancelled handler returns at
   * once. A Canceled state is still returned as a success response containing its JSON.
   */
  override suspend fun handle(): Response {
    val result =
      _state
        .filterNot { it is AskUserToolState.WaitingAnswer }
        .first()
    return Response.success(Gson().toJson(result))
  }
}
