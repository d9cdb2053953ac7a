/*
 * Exposes a model provider whose availability follows an onboarding controller and the user's
 * sign-in state. The public state flow combines the authenticator's state with the onboarder's
 * state through computeState. The model accessors do not use that flow. They read the onboarder's
 * current value on every access, and fall back to a stub model, null or an onboarding state until
 * onboarding completes. The inner onboarder passes on the controller's state flow and shows the
 * login UI.
 */
package com.android.studio.ml.enterprise

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState.Companion.hasProfileInfo
import com.android.studio.ml.ChatModelProviderCoroutineScopeService
import com.android.studio.ml.ChatModelProviderState
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.FirstPartyChatModelProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ModelId
import com.android.studio.ml.bot.ModelId.Companion.isDefault
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder.State.Companion.isComplete
import com.android.studio.ml.enterprise.login.StudioModelsLoginUi
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.StubModel
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * [ModelProvider] Studio Models behind the normal provider flows.
 */
@Suppress("UnstableApiUsage")
class StudioModelsProxy(
  private val studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance(),
  private val authenticator: () -> Authenticator = { Authenticator.getInstance() },
  coroutineScope: CoroutineScope = ChatModelProviderCoroutineScopeService.getInstance().coroutineScope,
) : ModelProvider, FirstPartyChatModelProvider {
  override val id = ID
  override val name = NAME

  override val onboarder: ModelOnboarder = StudioModelsOnboarder()

  // With eager sharing, collection starts at once in the given scope. The initial value is
  // computed from both flows' current values, so readers get a real state before the first
  // combined emission.
  override val state: StateFlow<ChatModelProviderState> = combine(
    authenticator().authenticationState,
    onboarder.state,
  ) { authState, onboarderState ->
    computeState(authState, onboarderState)
  }.stateIn(
    coroutineScope,
    SharingStarted.Eagerly,
    computeState(authenticator().authenticationState.value, onboarder.state.value),
  )

  // The order of branches decides the result: finished onboarding wins even without profile info.
  // Profile info without finished onboarding asks for setup, and anything else asks for sign-in.
  private fun computeState(
    authState: Authenticator.AuthState,
    onboarderState: ModelOnboarder.State,
  ): ChatModelProviderState = when {
    onboarderState.isComplete() -> ChatModelProviderState.Available(
      listOf(onboarderState.modelProvider.model.config())
    )
    authState.hasProfileInfo() -> ChatModelProviderState.OnboardingRequired(
      onboarder,
      SmlBundle.message("sml.studiobot.timeline.query.modelPicker.setUpGemini")
    )
    else -> ChatModelProviderState.SignInRequired(
      SmlBundle.message("sml.studiobot.timeline.query.modelPicker.signInToGoogle")
    )
  }

  // Read fresh on each access: an Incomplete state gives null and a Complete state gives its
  // provider.
  private val onboardedModel: ModelProvider?
    get() = onboarder.state.value.let {
      when (it) {
        is ModelOnboarder.State.Incomplete -> null
        is ModelOnboarder.State.Complete -> it.modelProvider
      }
    }

  // Never null: when onboarding is not complete, each call builds a new StubModel.
  override val model: Model
    get() = onboardedModel?.model ?: StubModel()

  override val completionModel: CompletionModel?
    get() = onboardedModel?.completionModel

  override val isEnabled: Boolean
    get() = studioBotFlags.areExternalModelsEnabled()

  // Before onboarding completes, a fresh Onboarding state is reported instead of a delegated one.
  override val providerState: ModelProvider.State
    get() = onboardedModel?.providerState
      ?: ModelProvider.State.Onboarding()

  // Returns the onboarded model only when both checks pass. For example, a default ID whose
  // providerClass differs from the onboarded model's config yields null.
  override fun getModel(modelId: ModelId): Model? {
    if (!modelId.isDefault()) {
      // Only the default model ID is supported
      return null
    }
    val onboardingState = onboarder.state.value

    return if (onboardingState.isComplete()) {
      val model = onboardingState.modelProvider.model

      if (model.config().providerClass == modelId.providerClass) {
        return model
      }
      null
    }
    else {
      null
    }
  }

  // Inner, so the login UI can reach the outer proxy's studioBotFlags.
  inner class StudioModelsOnboarder(
    private val controller: StudioModelsOnboardingController = StudioModelsOnboardingController.getInstance(),
    private val appNameProvider: ApplicationNameProvider = ApplicationNameProvider.getInstance(),
  ) : ModelOnboarder {

    /**
     * This is the controller's own flow, so progress made in the login UI reaches the proxy's
     * combined state and getModel.
     */
    override val state: StateFlow<ModelOnboarder.State> = controller.onboardingState

    @Composable
    override fun OnboardingUi(
      project: Project,
      modifier: Modifier,
      onCancel: (() -> Unit)?,
    ) = StudioModelsLoginUi(
      project, controller, studioBotFlags, appNameProvider, onCancel, modifier,
    )
  }

  // ID and NAME back the provider's id and name overrides.
  companion object {
    const val NAME = "Gemini"
    const val ID = "com.android.studio.ml.StudioModelsProxy"
  }
}
