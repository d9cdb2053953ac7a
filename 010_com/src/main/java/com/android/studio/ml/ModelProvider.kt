/*
 * Describes one AI model backend registered as an extension: its identity, model objects and
 * readiness, plus optional hooks for transforms, listeners, citations, errors and metrics. Almost
 * every member has a default, so a provider must supply only id, isEnabled, model and
 * completionModel. Readiness is derived in a chain: isGeoLocked feeds isReadyForUse, which feeds
 * state. The companion looks providers up on the extension point, skipping disabled ones in every
 * lookup except the deprecated setter, and hands the active choice to ActiveModelProvider.
 */
package com.android.studio.ml

import com.android.studio.ml.devmode.DevModeModelProvider
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.bot.ui.onboarding.NoOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.ApiStatus

interface ModelProvider {
  val id: String

  /**
   * Keeps the text after the last dot and strips a trailing "Model", so "a.b.FooModel" gives
   * "Foo". An id with no dot is used whole.
   */
  fun displayName() = id.substringAfterLast('.').removeSuffix("Model")

  fun createOnboardingProvider(project: Project): OnboardingProvider {
    return NoOnboardingProvider
  }

  /** A provider with no onboarding of its own is complete from the start. */
  val onboarder: ModelOnboarder
    get() = object : ModelOnboarder {
      // Each read of onboarder builds a new object whose flow already holds Complete. Here
      // this@ModelProvider names the provider, not the anonymous onboarder.
      override val state: StateFlow<ModelOnboarder.State> = MutableStateFlow(ModelOnboarder.State.Complete(this@ModelProvider))
    }

  val supportsEnterpriseTier: Boolean
    get() = false

  val isEnabled: Boolean

  /** The provider's service refuses this user's location. */
  val isGeoLocked: Boolean
    get() = false

  /** The user may chat with this provider now (not geo-locked, nothing left to onboard). */
  val isReadyForUse: Boolean
    get() = !isGeoLocked

  /**
   * Returns Ready when isReadyForUse holds, otherwise a fresh Onboarding with no status message.
   * Only an override can yield MissingRequirements.
   */
  val state: State
    get() = if (isReadyForUse) State.Ready else State.Onboarding()

  val model: Model

  val completionModel: CompletionModel

  val transformService: TransformService
    get() = NotImplementedTransformService

  val completionEventListener: SmlCodeCompletionEventListener?
    get() = null

  val codeEditedListener: SmlCodeEditedListener?
    get() = null

  val citationHandler: CitationHandler
    get() = NoOpCitationHandler

  val errorHandler: ErrorHandler
    get() = NullErrorHandler

  /**
   * Each read makes a new flow that holds only ModelIssue.None, so by default collectors see that
   * one value and no later issue.
   */
  val modelIssueFlow: Flow<ModelIssue>
    get() = MutableStateFlow(ModelIssue.None)

  val privacyOptOutSubmitter: PrivacyOptOutSubmitter?
    get() = null

  val referenceLookupProviders: List<ReferenceLookupProvider>
    get() = emptyList()

  fun configurableContributors(): List<ConfigurableContributor> {
    return emptyList()
  }

  fun getStatusBarActions(project: Project, coroutineScope: CoroutineScope): List<AnAction> {
    return emptyList()
  }

  fun metricsReporter(): MetricsReporter {
    return IdeaLogMetricsReporter
  }

  fun reportClientEvent(event: ChatBotEvent) {}

  @get:Deprecated("Use OnboardingProvider to customize the onboarding")
  @get:ApiStatus.ScheduledForRemoval
  val welcomeTextHtmlOverride: String?
    get() = null

  @get:Deprecated("Use OnboardingProvider to customize the onboarding")
  @get:ApiStatus.ScheduledForRemoval
  val privacyPolicyHtmlOverride: String?
    get() = null

  sealed interface State {
    class Onboarding(val statusMessage: String? = null) : State

    class MissingRequirements(val shortDescription: String, val detailedDescription: String) :
      State

    object Ready : State
  }

  companion object {
    val EP_NAME: ExtensionPointName<ModelProvider> =
      ExtensionPointName.create("com.android.sml.model")

    @Deprecated("Use ActiveModelProvider.getInstance().modelProvider instead, as the model can change with the IDE running.")
    fun activeModelProvider(): ModelProvider {
      // Falls back to the default provider while none is active.
      return ActiveModelProvider.getInstance().currentOrNull() ?: defaultModelProvider()
    }

    fun enterpriseTierProvider(): ModelProvider? {
      // Returns the first enabled provider that supports the enterprise tier, in extension order,
      // or null if there is none.
      return EP_NAME.extensionList.firstOrNull { it.isEnabled && it.supportsEnterpriseTier }
    }

    fun defaultModelProvider(): ModelProvider {
      // first throws NoSuchElementException when no provider is enabled, so callers rely on at
      // least one enabled extension.
      return EP_NAME.extensionList.first { it.isEnabled }
    }

    fun getProviderById(id: String?): ModelProvider? {
      // When "com.android.studio.ml.DemoModel" finds no enabled match, the lookup retries with the
      // id of a newly built DevModeModelProvider. Any other unmatched or null id gives null.
      return EP_NAME.extensionList
        .firstOrNull { it.isEnabled && it.id == id }
        ?: if (id == "com.android.studio.ml.DemoModel") getProviderById(DevModeModelProvider().id) else null
    }

    @Deprecated("Call ActiveModelProvider.getImpl().setModelProvider directly instead.")
    internal fun setActiveModelProvider(model: ModelProvider) {
      ActiveModelProvider.getImpl().setModelProvider(model)
    }
  }
}
