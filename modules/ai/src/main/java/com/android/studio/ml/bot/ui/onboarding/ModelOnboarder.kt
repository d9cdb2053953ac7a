package com.android.studio.ml.bot.ui.onboarding

import com.android.studio.ml.ModelProvider
import kotlinx.coroutines.flow.StateFlow

/** Leads the user through setting up a model provider; once [state] is complete it names the provider to use. */
interface ModelOnboarder {
  val state: StateFlow<State>

  sealed interface State {
    data class Complete(val modelProvider: ModelProvider) : State

    data object Incomplete : State

    companion object {
      @JvmName("isCompleteState")
      fun State.isComplete(): Boolean = this is Complete

      fun isComplete(state: State): Boolean = state is Complete
    }
  }
}
