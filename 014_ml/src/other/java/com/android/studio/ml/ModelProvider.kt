package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.NoOnboardingProvider
import com.android.studio.ml.bot.ui.onboarding.OnboardingProvider
import com.android.studio.ml.devmode.DevModeModelProvider
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.asSafely
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.annotations.ApiStatus

/**
 * SML models (Smart Line Model) are a part of the Gemini plugin which provides stateless requests, and are commonly used for code completion.
 * This class represents an SML model. Gemini may use the provided model to provide line completion experiences, suggestions side panes, and other use cases that require stateless prompts.
 */
interface ModelProvider {
  /**
   * Unique identifier for this model
   */
  val id: String
  /**
   * Drops the package and a trailing "Model": "com.example.FooModel" gives "Foo". An id without
   * dots keeps its whole text.
   */
  fun displayName(): String = id.substringAfterLast('.').removeSuffix("Model")

  /**
   * Instance of the underlying model. Should be thread safe and suitable for public use.
   */
  val model: Model

  /**
   * Model with suport for completion. This model should have the highest quality we have, and is not required to be fast or meet any specific metrics.
   */
  val completionModel: CompletionModel

  /**
   * Transformation service to provide plugins with autonomous code changes
   */
  val transformService: TransformService get() = NotImplementedTransformService

  /**
   * Handling of Model specific error text. This is useful if consumers want more specific replacement text in the chat window
   */
  val errorHandler: ErrorHandler get() = NullErrorHandler

  fun createOnboardingProvider(project: Project): OnboardingProvider = NoOnboardingProvider

  /**
   * Every read returns a new flow holding null, which means there is no licensing issue.
   */
  val licensingIssue: Flow<ModelIssue.LicensingIssue?> get() = MutableStateFlow(null)

  /**
   * The default ignores every event.
   */
  fun reportClientEvent(event: ChatBotEvent) {}

  /**
   * Override the html content shown during onboarding to the user.
   */
  val welcomeTextHtmlOverride: String?
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Use OnboardingProvider to customize the onboarding")
    get() = null

  /**
   * Override the html content shown during onboarding to the user.
   */
  val privacyPolicyHtmlOverride: String?
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Use OnboardingProvider to customize the onboarding")
    get() = null

  val isEnabled: Boolean

  val isGeoLocked: Boolean

  val isReadyForUse: Boolean

  val completionEventListener: SmlCodeCompletionEventListener? get() = null

  val codeEditedListener: SmlCodeEditedListener? get() = null

  companion object {
    val EP_NAME = ExtensionPointName.create<ModelProvider>("com.android.sml.model")
    const val ACTIVE_MODEL_PROVIDER_REGISTRY_KEY = "com.android.studio.ml.activeModel"
    // The demo model id falls back to the dev mode provider
    fun getProviderById(id: String?) = EP_NAME.extensionList.firstOrNull { it.id == id }
                                       ?: if (id == "com.android.studio.ml.DemoModel") getProviderById(
      DevModeModelProvider().id
    ) else null

    fun activeModelProvider(): ModelProvider {
      val activeModelId = Registry.stringValue(ACTIVE_MODEL_PROVIDER_REGISTRY_KEY)
      // An unset or unknown registry id falls back to the first registered provider.
      return getProviderById(activeModelId) ?: getDefaultProvider()
    }

    /**
     * This is resolved again on every read, so it follows registry changes.
     */
    val activeModelProviderName get() :String = activeModelProvider().displayName()

    /**
     * first() throws NoSuchElementException when no provider is registered.
     */
    fun getDefaultProvider() = EP_NAME.extensionList.first()

    /**
     * The registry is written before notifying, so listeners that call activeModelProvider() see
     * the new id. Notification happens only if the ActiveModelProvider service also implements
     * ActiveModelProviderChangeNotifier.
     */
    internal fun setActiveModelProvider(model: ModelProvider) {
      Registry.get(ACTIVE_MODEL_PROVIDER_REGISTRY_KEY).setValue(model.id)
      service<ActiveModelProvider>()
        .asSafely<ActiveModelProviderChangeNotifier>()?.notifyActiveModelProviderChange()
    }
  }
}
