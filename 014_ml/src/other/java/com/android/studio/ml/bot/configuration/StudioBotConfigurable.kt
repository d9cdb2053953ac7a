/*
 * Builds the Gemini settings page: a user account row, a code completion checkbox, then UI pieces
 * from registered contributors, with main ones placed inline and section ones wrapped in groups.
 * createPanel starts two flows on a lazily created coroutine scope. These flows mirror
 * authentication and onboarding state into observable boolean properties. A login or authorization
 * change redraws the account panel and calls update on every contribution. The checkbox is bound
 * to the app-level settings service and is enabled only while context sharing, onboarding
 * completion and authorization all hold.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.ConfigurableContributor.ConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.MainConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.SectionConfigurableContributorComponent
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.util.createCoroutineScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.and
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.EmptyIcon
import icons.SmlIcons
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

class StudioBotConfigurable(val project: Project) : BoundSearchableConfigurable(
  SmlBundle.message("sml.studiobot.settings.title"),
  "Gemini",
  "com.android.studio.ml.bot.mainConfigurable"
), Configurable.VariableProjectAppLevel, Configurable.Promo, Disposable {

  private val logger = Logger.getInstance(StudioBotConfigurable::class.java)

  private val authenticator = Authenticator.current()
  /**
   * The provider's current value must be an OnboardingState, or construction throws a
   * ClassCastException.
   */
  private val onboardingState: OnboardingState = project.service<ActiveOnboardingProvider>().onboardingState.value as OnboardingState

  /**
   * Lazy, so the scope is first built inside createPanel once disposable is set; the !! throws if
   * the scope is touched earlier.
   */
  private val scope: CoroutineScope by lazy {
    createCoroutineScope(disposable!!)
  }

  private val isLoggedIn = AtomicBooleanProperty(authenticator.isLoggedIn())
  private val isAuthorized = AtomicBooleanProperty(authenticator.isAuthorized())
  /**
   * Inverted, because the source flow reports whether onboarding should still be shown.
   */
  private val onboardingCompleted = AtomicBooleanProperty(!onboardingState.shouldShowOnboarding.value)

  private val appSettings = service<StudioBotAppSettings>()

  /**
   * Read once at construction and never updated here, so the checkbox enablement reflects the
   * value from when the page was created.
   */
  private val isContextSharingEnabled = AtomicBooleanProperty(appSettings.isContextSharingEnabled(project))
  
  /**
   * Assigned in createPanel before userAccountGroup registers the listeners that iterate it, so
   * those listeners never see it uninitialized.
   */
  private lateinit var allConfigurableContributions: List<ConfigurableContributorComponent>

  override fun createPanel(): DialogPanel = panel {
    // Started before any rows are built so the boolean properties follow live state for as long as
    // the page is open.
    observeAuthState()
    observeOnboardingCompleted()

    // Each contributor may return several components; flatten merges them into one list in
    // contributor order.
    allConfigurableContributions = ConfigurableContributor.getContributors().map { it.getContributionComponents(project) }.flatten()

    userAccountGroup(this)
    codeCompletionGroup(this)

    allConfigurableContributions.filterIsInstance<MainConfigurableContributorComponent>().forEach {
      it.setupUi(this)
    }

    // Empty row used only as a spacer between the main contributions and the section groups.
    row {
    }.bottomGap(BottomGap.MEDIUM)

    allConfigurableContributions
      .filterIsInstance<SectionConfigurableContributorComponent>()
      .filter { it.isVisible }
      .forEach {
        // Section components choose whether their group can be collapsed; in both cases their UI
        // is built inside the group.
        if (it.isCollapsible) collapsibleGroup(it.title) { it.setupUi(this) }
        else group(it.title) { it.setupUi(this) }
      }
  }


  private fun observeAuthState() {
    // flowOn(Dispatchers.EDT) applies to the operators above it, so the property writes in onEach
    // run on the UI thread.
    authenticator.authenticationState.onStart {
      logger.debug("Listening to auth state...")
    }.onEach { newState ->
      logger.debug("Auth state changed: $newState")
      isLoggedIn.set(newState.hasLoggedIn)
      isAuthorized.set(newState.hasAuthorized)
    }.flowOn(Dispatchers.EDT).launchIn(scope)
  }

  private fun observeOnboardingCompleted() {
    onboardingState.shouldShowOnboarding.onEach { newState ->
      logger.debug("ShouldShowOnboarding changed: $newState")
      onboardingCompleted.set(!newState)
    }.flowOn(Dispatchers.EDT).launchIn(scope)
  }

  private fun userAccountGroup(panel: Panel) {
    val userAccountPanel = UserAccountPanel(disposable!!, scope)
    // Draws the current state once, because the listeners below react only to later changes.
    updateState(userAccountPanel)
    // The login and authorization listeners do the same work, so a change that flips both values
    // refreshes the panel and contributions twice.
    isLoggedIn.afterChange(disposable) {
      updateState(userAccountPanel)
      allConfigurableContributions.forEach {
        it.update()
      }
    }
    isAuthorized.afterChange(disposable) {
      updateState(userAccountPanel)
      allConfigurableContributions.forEach {
        it.update()
      }
    }
    panel.row {
      cell(userAccountPanel)
    }.bottomGap(BottomGap.MEDIUM)
  }

  private fun codeCompletionGroup(panel: Panel) {
    // Combined property that is true only when onboarding is complete and the user is authorized.
    val areSettingsAvailable = onboardingCompleted.and(isAuthorized)
    panel.row {
      checkBox(
        SmlBundle.message("sml.studiobot.settings.codeCompletion.title")
      ).comment(SmlBundle.message("sml.studiobot.settings.codeCompletion.comment"))
        .bindSelected({ appSettings.isCodeCompletionEnabled }, { appSettings.isCodeCompletionEnabled = it })
        .enabledIf(isContextSharingEnabled.and(areSettingsAvailable))
    }.bottomGap(BottomGap.MEDIUM)
  }

  private fun updateState(userAccountPanel: UserAccountPanel) {
    // LoggingIn is shown the same as LoggedOut, so the panel switches to a profile only once login
    // has finished.
    when (val authState = authenticator.authenticationState.value) {
      is Authenticator.AuthState.LoggedOut,
      is Authenticator.AuthState.LoggingIn -> userAccountPanel.showLoggedOut()

      is Authenticator.AuthState.LoggedIn ->
        userAccountPanel.showLoggedIn(authState.profileInfo)

      is Authenticator.AuthState.Authorized ->
        userAccountPanel.showAuthorized(authState.profileInfo)
    }
  }

  /**
   * A blank 16 px icon is used outside preview builds, so the promo slot stays the same size.
   */
  override fun getPromoIcon(): Icon = if (ProductBrandingProvider.getInstance().isPreview) SmlIcons.PreviewBadge else
    EmptyIcon.create(16)

  /**
   * Always false, so the page is treated as application-level.
   */
  override fun isProjectLevel(): Boolean {
    return false
  }

  /**
   * Nothing to release here; the coroutine scope and the listeners are tied to disposable, not to
   * this object.
   */
  override fun dispose() {

  }
}
