package com.android.studio.ml.bot.agents.tools.build

import kotlinx.coroutines.flow.StateFlow

/** A build tool call whose progress the chat shows: a running one ([Active]) or one restored from the history. */
sealed interface BuildStateProvider {
  val status: StateFlow<Status>

  /** A running build: its console output as it grows. */
  interface Active : BuildStateProvider {
    val consoleState: StateFlow<String>
  }

  /** A build of an earlier session. */
  interface Restored : BuildStateProvider
}
