/*
 * Presents external chat models as one model provider whose readiness follows the onboarding of
 * all registered chat model providers. The inner onboarder merges their state flows into a single
 * StateFlow. getModel and getState both branch on that flow's current value. Complete yields the
 * manager's model and Ready, while Incomplete yields a stub model and missing requirements.
 * Whether the provider is offered at all depends only on the external-models flag.
 */
package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.util.applicationScope
import com.android.tools.idea.studiobot.StubModel
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class ThirdPartyModelProviders(
  private val studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance(),
  private val coroutineScope: CoroutineScope = applicationScope,
  private val chatModelManager: () -> ChatModelManager = { ChatModelManager.getInstance() },
) : ModelProvider {
  override val id = ID
  override val completionModel = null
  override val onboarder: ModelOnboarder = ThirdPartyModelOnboarder()

  override fun getModel() =
    when (onboarder.state.value) {
      // If the onboarder has completed, that means that there's supposed to be an available model.
      is ModelOnboarder.State.Complete ->
        chatModelManager().currentChatModelOrDefault ?: StubModel()
      ModelOnboarder.State.Incomplete -> StubModel()
    }

  override fun getState(): State =
    when (onboarder.state.value) {
      is ModelOnboarder.State.Complete -> State.Ready
      ModelOnboarder.State.Incomplete ->
        State.MissingRequirements("No 3P models available", "")
    }

  override fun isEnabled(): Boolean = studioBotFlags.areExternalModelsEnabled()

  inner class ThirdPartyModelOnboarder : ModelOnboarder {
    // Complete as soon as any of the chat model providers has completed its onboarding.
    override val state =
      combine(ChatModelProvider.getAllProviders().map { it.state }) { states ->
          states.firstOrNull { it is ModelOnboarder.State.Complete } ?: ModelOnboarder.State.Incomplete
        }
        .stateIn(coroutineScope, SharingStarted.Eagerly, ModelOnboarder.State.Incomplete)

    // The body is empty, so this onboarder draws no UI of its own.
    @Composable override fun OnboardingUi(project: Project, modifier: Modifier, onCancel: (() -> Unit)?) {}
  }

  companion object {
    const val ID = "com.android.studio.ml.ThirdPartyModel"
  }
}
