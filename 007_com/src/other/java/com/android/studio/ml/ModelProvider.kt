/*
 * Contract a model backend implements to plug into the assistant: its id, model, completion model,
 * enabled flag and state, plus optional hooks. Most hooks have defaults that turn the feature off:
 * no onboarding, no citations, empty lists and null listeners. Providers register through an
 * extension point. The companion resolves them by picking the first enabled one as the default,
 * the first enabled enterprise-capable one, or one by id. It forwards active-provider access to
 * ActiveModelProvider.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.NoOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.devmode.DevModeModelProvider
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.annotations.ApiStatus

interface ModelProvider {
  val id: String
  val supportsEnterpriseTier: Boolean
    get() = false

  /**
   * Takes the text after the last dot and drops a trailing "Model", for example "a.b.FooModel"
   * becomes "Foo"; an id with no dot is kept whole before the suffix is removed.
   */
  fun displayName(): String {
    return id.substringAfterLast('.').removeSuffix("Model")
  }

  fun createOnboardingProvider(project: Project): OnboardingProvider {
    return NoOnboardingProvider
  }

  fun getModel(): Model
  fun getCompletionModel(): CompletionModel

  fun getTransformService(): TransformService = NotImplementedTransformService

  fun getCitationHandler(): CitationHandler {
    return NoOpCitationHandler
  }

  fun getErrorHandler(): ErrorHandler {
    return NullErrorHandler
  }

  /**
   * The default is a state flow that holds None and is never updated, so collectors receive that
   * one value and then wait.
   */
  fun getModelIssueFlow(): Flow<ModelIssue> {
    return MutableStateFlow(ModelIssue.None)
  }

  @ApiStatus.ScheduledForRemoval
  @Deprecated("Use OnboardingProvider to customize the onboarding")
  fun getWelcomeTextHtmlOverride(): String? {
    return null
  }

  @ApiStatus.ScheduledForRemoval
  @Deprecated("Use OnboardingProvider to customize the onboarding")
  fun getPrivacyPolicyHtmlOverride(): String? {
    return null
  }

  fun getPrivacyOptOutSubmitter(): PrivacyOptOutSubmitter? {
    return null
  }

  fun getReferenceLookupProviders(): List<ReferenceLookupProvider> {
    return emptyList()
  }

  fun configurableContributors(): List<ConfigurableContributor> {
    return emptyList()
  }

  fun getStatusBarActions(project: Project, coroutineScope: CoroutineScope): List<AnAction> {
    return emptyList()
  }

  val isEnabled: Boolean

  /**
   * Sealed, so callers can branch over Ready, Onboarding and MissingRequirements exhaustively.
   */
  sealed interface State {
    object Ready : State

    class Onboarding(val statusMessage: String? = null) : State

    class MissingRequirements(val shortDescription: String, val detailedDescription: String) : State
  }

  fun getState(): State

  fun getCompletionEventListener(): SmlCodeCompletionEventListener? {
    return null
  }

  fun getCodeEditedListener(): SmlCodeEditedListener? {
    return null
  }

  fun reportClientEvent(event: ChatBotEvent) {
    // Default is no op.
  }

  /**
   * The default returns the log reporter directly rather than MetricsReporter.getInstance(), so a
   * registered reporter extension is used only if a provider overrides this.
   */
  fun metricsReporter(): MetricsReporter {
    return IdeaLogMetricsReporter
  }

  companion object {
    val EP_NAME: ExtensionPointName<ModelProvider> = ExtensionPointName.create("com.android.sml.model")

    @Deprecated(
      message = "Use ActiveModelProvider.getInstance().modelProvider instead, as the model can change with the IDE running.",
    )
    /**
     * Falls back to the first enabled registered provider when no current provider is set.
     */
    fun activeModelProvider(): ModelProvider {
      return ActiveModelProvider.getInstance().currentOrNull() ?: defaultModelProvider()
    }

    fun enterpriseTierProvider(): ModelProvider? {
      // Returns null when no enabled provider supports the enterprise tier.
      return EP_NAME.extensionList.find { it.isEnabled && it.supportsEnterpriseTier }
    }

    fun defaultModelProvider(): ModelProvider {
      // first throws NoSuchElementException when no registered provider is enabled.
      return EP_NAME.extensionList.first { it.isEnabled }
    }

    fun getProviderById(id: String?): ModelProvider? {
      // Only enabled providers match. A null or unknown id yields null, and the demo id resolves
      // only if the dev mode provider is itself registered and enabled.
      return EP_NAME.extensionList.find { it.isEnabled && it.id == id } ?: when (id) {
        // The demo model id resolves to the dev mode model.
        "com.android.studio.ml.DemoModel" -> getProviderById(DevModeModelProvider().id)
        else -> null
      }
    }

    @Deprecated(message = "Call ActiveModelProvider.getImpl().setModelProvider directly instead.")
    internal fun setActiveModelProvider(model: ModelProvider) {
      ActiveModelProvider.getImpl().setModelProvider(model)
    }
  }
}
