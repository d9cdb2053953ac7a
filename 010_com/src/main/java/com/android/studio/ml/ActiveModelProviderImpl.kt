/*
 * Keeps a StateFlow of the active ModelProvider and feeds it from one of two sources, chosen once
 * at construction by the local-models flag. With the flag on, it follows the onboarder's state,
 * and only a Complete state yields a provider. With it off, it maps each user-info emission to a
 * provider. Every update goes through setModelProvider.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.devmode.DevModeModelProvider
import com.android.studio.ml.devmode.setDevModeBackendModel
import com.intellij.openapi.diagnostic.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class ActiveModelProviderImpl
@JvmOverloads
constructor(
  coroutineScope: CoroutineScope,
  geminiUserInfoProvider: GeminiUserInfoProvider = GeminiUserInfoProvider.current(),
  initial: ModelProvider? = null,
  private val studioBotFlags: StudioBotFlags = StudioBotFlags.getInstance(),
) : ActiveModelProvider {
  private val logger = Logger.getInstance(ActiveModelProviderImpl::class.java)

  private val _modelProviderFlow: MutableStateFlow<ModelProvider?> = MutableStateFlow(initial)
  override val modelProvider: StateFlow<ModelProvider?>
    get() = _modelProviderFlow

  init {
    if (studioBotFlags.isLocalModelsEnabled) {
      // Uses the onboarder of the initial provider if there is one, otherwise the default
      // provider's onboarder.
      val onboarder = initial?.onboarder ?: ModelProvider.defaultModelProvider().onboarder
      onboarder.state.onEach(::setModelProviderFromOnboarder).launchIn(coroutineScope)
    } else {
      geminiUserInfoProvider.userInfo
        .onEach { info ->
          val modelProvider = info?.let { getModelProvider(info) }
          logger.info(
            "Active ModelProvider changed due to change in product variant. Now it's:\n$modelProvider"
          )
          setModelProvider(modelProvider)
        }
        .launchIn(coroutineScope)
    }
  }

  override fun currentOrNull(): ModelProvider? {
    return super.currentOrNull()
  }

  fun setModelProvider(modelProvider: ModelProvider?) {
    val oldProvider = _modelProviderFlow.value
    // With a DevMode provider active, a non-null non-DevMode provider only changes its backend
    // model, so the flow keeps the DevMode instance. Null or another DevMode provider replaces it.
    if (oldProvider is DevModeModelProvider && modelProvider != null && modelProvider !is DevModeModelProvider) {
      // Update the current DevMode model provider's backend model instead of replacing it.
      setDevModeBackendModel(oldProvider, modelProvider)
    } else {
      _modelProviderFlow.value = modelProvider
    }
  }

  private fun setModelProviderFromOnboarder(state: ModelOnboarder.State) {
    val modelProvider =
      if (studioBotFlags.isLocalModelsEnabled && state is ModelOnboarder.State.Complete) {
        state.modelProvider
      } else {
        null
      }
    setModelProvider(modelProvider)
  }

  private fun getModelProvider(info: GeminiUserInfo): ModelProvider {
    // Business users get the enterprise tier provider when it returns non-null, otherwise the
    // default.
    return when (info) {
      is GeminiUserInfo.Business ->
        ModelProvider.enterpriseTierProvider() ?: ModelProvider.defaultModelProvider()
      is GeminiUserInfo.Free, is GeminiUserInfo.Consumer -> ModelProvider.defaultModelProvider()
    }
  }
}
