package com.android.studio.ml.bot.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.ModelProvider
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** Leads the user through setting up a model provider; once [state] is complete it names the provider to use. */
interface ModelOnboarder {
  val state: StateFlow<State>

  /** The onboarding's pages, shown in the chat while [state] is incomplete; [onCancel] (if given) leaves them. */
  @Composable
  fun OnboardingUi(project: Project, modifier: Modifier, onCancel: (() -> Unit)?) {}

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
