package com.android.studio.ml.enterprise

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.NullCompletionModel
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.enterprise.login.StudioModelsLoginUi
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController
import com.android.tools.idea.studiobot.StubModel
import com.intellij.openapi.project.Project

import kotlinx.coroutines.flow.StateFlow

/**
 * An entry point that decides which Model to use based on what the user has already done. If the
 * user hasn't logged in yet, we show the onboarding UI. Once they have completed the login flow,
 * we use the model provider from the completed onboarding.
 */
class StudioModelsProxy(
  private val studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance()
) : ModelProvider {
  companion object {
    const val ID = "com.android.studio.ml.StudioModelsProxy"
  }

  override val id = ID

  override val onboarder: ModelOnboarder = StudioModelsOnboarder()

  /**
   * Evaluated on every read, so it follows the onboarding state: a stub until onboarding
   * completes, then the onboarded model.
   */
  override val model
    get() = getOnboardedModel()?.model ?: StubModel()

  override val completionModel
    get() = getOnboardedModel()?.completionModel ?: NullCompletionModel

  /**
   * Depends only on the flag, not on whether onboarding has finished.
   */
  override val isEnabled
    get() = studioBotFlags.isLocalModelsEnabled

  /** Ready as the onboarded provider is; not before the onboarding completes. */
  override val isReadyForUse
    get() = getOnboardedModel()?.isReadyForUse ?: false

  /**
   * Reports onboarding until the flow reaches Complete, then the onboarded provider's own state.
   */
  override val state
    get() = getOnboardedModel()?.state ?: ModelProvider.State.Onboarding()

  /**
   * Complete yields the onboarded provider; Incomplete yields null, which the getters above
   * replace with their defaults.
   */
  private fun getOnboardedModel(): ModelProvider? =
    when (val state = onboarder.state.value) {
      is ModelOnboarder.State.Complete -> state.modelProvider
      is ModelOnboarder.State.Incomplete -> null
    }

  /**
   * Inner so the login UI can receive the enclosing proxy's flags.
   */
  inner class StudioModelsOnboarder(
    private val controller: StudioModelsOnboardingController =
      StudioModelsOnboardingController.getInstance(),
    private val appNameProvider: ApplicationNameProvider = ApplicationNameProvider.getInstance(),
  ) : ModelOnboarder {
    override val state: StateFlow<ModelOnboarder.State> = controller.onboardingState

    @Composable
    override fun OnboardingUi(project: Project, modifier: Modifier, onCancel: (() -> Unit)?) {
      StudioModelsLoginUi(
        project = project,
        controller = controller,
        studioBotFlags = studioBotFlags,
        appNameProvider = appNameProvider,
        onCancel = onCancel,
        modifier = modifier,
      )
    }
  }
}
