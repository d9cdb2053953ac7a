/*
 * Exposes a question and its answer state, which callers finish by submitting options or
 * cancelling.
 */
package com.google.aiplugin.agents.tools.ui

import kotlinx.coroutines.flow.StateFlow

interface AskUserToolHandler {
  val question: String

  val state: StateFlow<AskUserToolState>

  fun onOptionsSubmit(options: List<String>)

  fun cancel()
}
