/*
 * Mirrors the active model provider into three state flows: the onboarding provider it creates,
 * that provider's onboarding state, and that state's show-onboarding flag. A collector started at
 * construction rebuilds the first two on each model provider emission and swaps in a new job that
 * copies the flag. Every collector runs in one scope, which dispose cancels after resetting the
 * flows to NoOnboardingProvider values.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.NoOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class ActiveOnboardingProviderImpl(
  private val project: Project,
  private val modelProvider: StateFlow<ModelProvider?>,
  defaultDispatcher: CoroutineDispatcher,
) : ActiveOnboardingProvider {
  /**
   * Production constructor: it takes the model provider flow from the ActiveModelProvider service
   * and uses Dispatchers.Default, while the primary constructor lets tests pass both in.
   */
  constructor(
    project: Project
  ) : this(project, modelProvider = service<ActiveModelProvider>().modelProvider, Dispatchers.Default)

  private val logger = Logger.getInstance(ActiveOnboardingProviderImpl::class.java)

  /**
   * SupervisorJob keeps a failure in one collector from cancelling the other collectors in this
   * scope.
   */
  private val scope = CoroutineScope(defaultDispatcher + SupervisorJob() + CoroutineName(this::class.java.simpleName))

  // ActiveOnboardingProvider keeps 2 flows of extra information that can be derived from the
  // modelProvider.
  private var shouldShowOnboardingJob: Job? = null
  /**
   * Seeded synchronously from the current model provider so readers have a value before the
   * collector runs; a null provider maps to NoOnboardingProvider.
   */
  private val _onboardingProvider: MutableStateFlow<OnboardingProvider> =
    MutableStateFlow(modelProvider.value?.createOnboardingProvider(project) ?: NoOnboardingProvider)
  override val onboardingProvider: StateFlow<OnboardingProvider> = _onboardingProvider
  private val _onboardingStateFlow = MutableStateFlow(_onboardingProvider.value.onboardingState)
  override val onboardingState: StateFlow<OnboardingState> = _onboardingStateFlow
  private val _shouldShowOnboarding =
    MutableStateFlow(_onboardingProvider.value.onboardingState.shouldShowOnboarding.value)
  override val shouldShowOnboarding: StateFlow<Boolean> = _shouldShowOnboarding

  init {
    // A StateFlow collector first receives the current value, so the first onNewModelProvider call
    // repeats createOnboardingProvider for the provider that seeded the flows above.
    modelProvider.onEach { onNewModelProvider(it) }.launchIn(scope)
  }

  private fun onNewModelProvider(modelProvider: ModelProvider?) {
    logger.info("New model provider available: $modelProvider")

    val onboardingProvider = modelProvider?.createOnboardingProvider(project) ?: NoOnboardingProvider
    _onboardingProvider.value = onboardingProvider

    val onboardingState = onboardingProvider.onboardingState
    _onboardingStateFlow.value = onboardingState

    // cancel shouldShowOnboardingJob and create a new one for onboardingProvider.shouldShowOnboarding
    shouldShowOnboardingJob?.cancel("Model Provider changed")
    // The old job is cancelled before this launch so that the previous state's flag cannot
    // overwrite the new one; otherwise two collectors would both write _shouldShowOnboarding.
    shouldShowOnboardingJob =
      onboardingState.shouldShowOnboarding
        .onEach { _shouldShowOnboarding.value = it }
        .launchIn(scope)
  }

  override fun dispose() {
    logger.info("Disposing ActiveOnboardingProvider...")
    // Values are reset before the scope is cancelled, so subscribers that outlive this object see
    // NoOnboardingProvider values rather than those of the last provider.
    _onboardingProvider.value = NoOnboardingProvider
    _onboardingStateFlow.value = NoOnboardingProvider.onboardingState
    _shouldShowOnboarding.value =
      NoOnboardingProvider.onboardingState.shouldShowOnboarding.value
    scope.cancel("Disposing")
  }
}
