package com.android.studio.ml

import com.android.tools.idea.studiobot.ModelConfig

/** What a chat model provider can offer now: its models when [Available], else why not and the step the user takes. */
sealed interface ChatModelProviderState {
  data class Available(val configs: List<ModelConfig>) : ChatModelProviderState

  data class OnboardingRequired(val label: String) : ChatModelProviderState

  data class SetUpRequired(val label: String) : ChatModelProviderState

  data class SignInRequired(val label: String) : ChatModelProviderState

  data object Unavailable : ChatModelProviderState
}
