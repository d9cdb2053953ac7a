/*
 * Builds the assistant's settings page as an IntelliJ UI DSL panel. The page has an account row, a
 * code-completion checkbox, an optional API-key group, then the UI supplied by registered
 * contributors. Authentication and onboarding flows are collected on the EDT into observable
 * boolean properties. Those properties enable or disable controls, and auth changes refresh the
 * account panel and every contribution. createPanel starts the observers and fills the
 * contribution list before building any group, because the account-group listeners read that list.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.ConfigurableContributor.ConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.MainConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.SectionConfigurableContributorComponent
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.and
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

/**
 * Studio Bot settings component that implements [createPanel] in a programmatic way.
 */
class StudioBotConfigurable(val project: Project) :
  BoundSearchableConfigurable(
    SmlBundle.message("sml.studiobot.settings.title"),
    "Gemini",
    "com.android.studio.ml.bot.mainConfigurable",
  ),
  Configurable.VariableProjectAppLevel,
  Disposable {

  private val logger = thisLogger()
  private val authenticator = Authenticator.current()
  /**
   * Read once at construction. When it is null, onboardingCompleted starts false and
   * observeOnboardingCompleted launches no collector, so the gated controls stay disabled.
   */
  private val onboardingState: OnboardingState? =
    project.service<ActiveOnboardingProvider>().onboardingState.value

  /**
   * Assigned only in createPanel; the afterChange listeners in userAccountGroup iterate it, so
   * reading it before createPanel runs throws UninitializedPropertyAccessException.
   */
  private lateinit var allConfigurableContributions: List<ConfigurableContributorComponent>

  // Coroutine scope created on first use
  private val scope: CoroutineScope by lazy { AndroidCoroutineScope(this) }

  /**
   * Starts as a snapshot of the authenticator; observeAuthState keeps it and isAuthorized current
   * afterwards.
   */
  private val isLoggedIn = AtomicBooleanProperty(authenticator.isLoggedIn)
  private val isAuthorized = AtomicBooleanProperty(authenticator.isAuthorized)
  private val onboardingCompleted =
    AtomicBooleanProperty(onboardingState?.currentState?.value == OnboardingState.State.ONBOARDED)

  internal val appSettings: StudioBotAppSettings = service<StudioBotAppSettings>()
  internal val apiKeyService =
    GeminiApiKeyService.getInstance()

  /**
   * Only the initial value is set in this class; it is one of the three conditions that enable the
   * completion checkbox.
   */
  internal val isContextSharingEnabled =
    AtomicBooleanProperty(appSettings.isContextSharingEnabled(project))

  override fun createPanel(): DialogPanel {
    return panel {
      observeAuthState()
      observeOnboardingCompleted()
      // Must be assigned before userAccountGroup is called, since its listeners iterate this list.
      allConfigurableContributions = ConfigurableContributor.contributors
        .map { it.getContributionComponents(project) }.flatten()

      userAccountGroup()
      codeCompletionGroup()
      // The flag is read each time the panel is built, so toggling it takes effect only on the
      // next createPanel.
      if (StudioBotFlags.getInstance().isBringYourOwnKeyEnabled) chatAndAgentsGroup()

      val mainAreaContributors = allConfigurableContributions
        .filterIsInstance<MainConfigurableContributorComponent>()
      mainAreaContributors.forEach { it.setupUi(this) }
      // The spacer row is added only when at least one main-area contributor exists, so no empty
      // gap appears otherwise.
      if (mainAreaContributors.isNotEmpty()) {
        row { }.bottomGap(BottomGap.MEDIUM)
      }

      // Sections render in contributor order, and only those visible for the settings invoker are
      // shown.
      allConfigurableContributions
        .filterIsInstance<SectionConfigurableContributorComponent>()
        .filter { it.isVisible(ConfigurableContributor.Invoker.STUDIO_BOT_SETTINGS) }
        .forEach { contributor ->
          if (contributor.isCollapsible) {
            // Collapsible contributors get a foldable group; the others get a fixed titled group,
            // both holding the contributor's own UI.
            collapsibleGroup(contributor.title) { contributor.setupUi(this) }
          } else {
            group(contributor.title) { contributor.setupUi(this) }
          }
        }
    }
  }

  private fun observeAuthState() {
    authenticator.authenticationState
      .onStart { logger.debug("Listening to auth state...") }
      .onEach { newState ->
        logger.debug("Auth state changed: $newState")
        isLoggedIn.set(AuthState.hasProfileInfo(newState))
        isAuthorized.set(AuthState.isAuthorized(newState))
      }
      .flowOn(Dispatchers.EDT)
      .launchIn(scope)
  }

  private fun observeOnboardingCompleted() {
    // The safe calls skip collection entirely when there is no onboarding state.
    onboardingState?.currentState?.onEach {
      logger.debug("OnboardingState changed: $it")
      // Only set [onboardingCompleted] to true if onboarding has been *fully* completed
      onboardingCompleted.set(it == OnboardingState.State.ONBOARDED)
    }
      ?.flowOn(Dispatchers.EDT)
      ?.launchIn(scope)
  }

  private fun Panel.userAccountGroup() {
    // disposable is the panel's own disposable; the !! throws if the panel was built without one.
    val userAccountPanel = UserAccountPanel(disposable!!, scope)
    userAccountPanel.updateState()

    // On a new authentication state, refresh the account panel and all contributions.
    isLoggedIn.afterChange(disposable) {
      userAccountPanel.updateState()
      allConfigurableContributions.forEach { it.update() }
    }
    isAuthorized.afterChange(disposable) {
      userAccountPanel.updateState()
      allConfigurableContributions.forEach { it.update() }
    }

    row { cell(userAccountPanel) }
      .bottomGap(BottomGap.MEDIUM)
  }

  private fun Panel.codeCompletionGroup() {
    // True only while onboarding is fully completed and the user is authorized.
    val areSettingsAvailable = onboardingCompleted.and(isAuthorized)

    group("Completion") {
      row {
        checkBox(SmlBundle.message("sml.studiobot.settings.codeCompletion.title"))
          .comment(SmlBundle.message("sml.studiobot.settings.codeCompletion.comment"))
          .bindSelected(
            { appSettings.isCodeCompletionEnabled },
            { appSettings.isCodeCompletionEnabled = it }
          )
          .enabledIf(isContextSharingEnabled.and(areSettingsAvailable))
      }.apply { bottomGap(BottomGap.MEDIUM) }
    }
  }

  private fun Panel.chatAndAgentsGroup() {
    val areSettingsAvailable = onboardingCompleted.and(isAuthorized)
    var apiKeyTextField: JBPasswordField? = null

    group(SmlBundle.message("sml.studiobot.settings.chat.title")) {
      row {
        text(SmlBundle.message("sml.studiobot.settings.chat.bringYourOwnKey.title"))
          .enabledIf(areSettingsAvailable)
      }
      row {
        apiKeyTextField = passwordField()
          .bindText(
            {
              // The getter runs on reset. It fetches the key under a synchronous, non-cancellable
              // progress dialog and shows a null key as an empty string; the setter runs on apply
              // and stores the field text as entered.
              ProgressManager.getInstance().runProcessWithProgressSynchronously<String?, RuntimeException>(
                ThrowableComputable { apiKeyService.getGeminiApiKey() },
                SmlBundle.message("sml.studiobot.settings.chat.bringYourOwnKey.title"),
                false,
                project,
              ) ?: ""
            },
            { apiKeyService.setGeminiApiKey(it) }
          )
          .enabledIf(areSettingsAvailable)
          .columns(36)
          .comment(SmlBundle.message("sml.studiobot.settings.chat.bringYourOwnKey.comment"))
          .component
      }
    }.apply { bottomGap(BottomGap.MEDIUM) }
  }

  private fun UserAccountPanel.updateState() {
    // Reads the current state, not a flow value. Initializing and LoggingIn look the same as
    // LoggedOut, and LoggedIn shows the profile without the authorized view.
    when (val state = authenticator.authenticationState.value) {
      is AuthState.LoggedOut,
      is AuthState.Initializing,
      is AuthState.LoggingIn ->

        showLoggedOut()

      is AuthState.LoggedIn -> showLoggedIn(state.profileInfo)
      is AuthState.Authorized -> showAuthorized(state.profileInfo)
    }
  }

  /**
   * The settings are application-wide, so the page reports itself as not project-level.
   */
  override fun isProjectLevel() = false

  /**
   * Nothing is released here; the lazy scope is created with this object as its disposable parent.
   */
  override fun dispose() = Unit
}
