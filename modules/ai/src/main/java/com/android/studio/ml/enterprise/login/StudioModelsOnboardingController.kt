package com.android.studio.ml.enterprise.login

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.studio.ml.enterprise.GiasUserTypeFetcherImpl
import com.android.studio.ml.enterprise.StudioModelsProxy
import com.android.studio.ml.enterprise.login.GeminiUserResolver.UserInfoState
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController.Page.LoginPage.PageState
import com.android.studio.ml.util.getApplicationScope
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Leads the user through the Studio models onboarding ([StudioModelsLoginUi]): the sign-in page with the terms, then
 * for a free user (or a Dasher user choosing the free variant) the privacy policy and context sharing pages, for a
 * business user (or a Dasher user choosing the business variant) the Cloud project page.
 *
 * [onboardingState] is complete with the model provider the user was onboarded to: the first enabled provider after
 * the proxy once its own onboarding is done (which the free path finishes), or the enterprise tier provider that the
 * business path finishes with.
 */
@Service(Service.Level.APP)
class StudioModelsOnboardingController(
  private val scope: CoroutineScope,
  private val authenticator: Authenticator,
  private val userResolver: GeminiUserResolver,
  private val persister: GiasUserInfoPersister,
  private val metricsReporter: MetricsReporter,
  private val freeProvider: () -> ModelProvider,
) {
  constructor() : this(
    getApplicationScope(),
    Authenticator.current(),
    GeminiUserResolver(GiasUserInfoPersister.getInstance(), GiasUserTypeFetcherImpl(), StudioBotFlags.getInstance(), MetricsReporter.getInstance()),
    GiasUserInfoPersister.getInstance(),
    MetricsReporter.getInstance(),
    { ModelProvider.EP_NAME.extensionList.first { it.isEnabled && it.id != StudioModelsProxy.ID } },
  )

  val authState: StateFlow<Authenticator.AuthState> = authenticator.authenticationState

  private val _currentPage = MutableStateFlow<Page>(Page.LoginPage(PageState.Unauthorized))
  val currentPage: StateFlow<Page> = _currentPage.asStateFlow()

  private val _onboardingState = MutableStateFlow<ModelOnboarder.State>(ModelOnboarder.State.Incomplete)
  val onboardingState: StateFlow<ModelOnboarder.State> = _onboardingState.asStateFlow()

  /** The provider a business user was onboarded to. */
  private val businessProvider = MutableStateFlow<ModelProvider?>(null)

  /** The signed-in user's kind of account, as last resolved (null while nobody is signed in). */
  private var userInfoState: UserInfoState? = null

  /** The onboarding of the provider a free user is onboarded to; looked up once the providers are all made. */
  private lateinit var freeOnboarding: OnboardingState

  init {
    scope.launch(Dispatchers.Default) {
      val provider = freeProvider()
      freeOnboarding = provider.createOnboardingProvider(ProjectManager.getInstance().defaultProject).onboardingState
      freeOnboarding.shouldShowOnboarding.combine(businessProvider) { showOnboarding, business ->
        when {
          business != null -> ModelOnboarder.State.Complete(business)
          !showOnboarding -> ModelOnboarder.State.Complete(provider)
          else -> ModelOnboarder.State.Incomplete
        }
      }.collect { _onboardingState.value = it }
    }
    // Each sign-in or sign-out resolves the user again and starts over on the sign-in page.
    scope.launch(Dispatchers.Default) {
      authenticator.authenticationState.collectLatest { auth ->
        userInfoState = userResolver.resolveUser(auth)
        _currentPage.value = loginPage(termsAccepted = false)
      }
    }
  }

  private fun loginPage(termsAccepted: Boolean): Page.LoginPage =
    Page.LoginPage(userInfoState?.let { PageState.Authorized(it, termsAccepted) } ?: PageState.Unauthorized)

  private fun profileInfo() = authenticator.authenticationState.value.requireProfileInfo()

  /** Starts the sign-in. */
  fun logIn() {
    scope.launch { authenticator.logIn() }
  }

  fun goToProductVariantSelection(fromPage: PageState.Authorized, user: UserInfoState.UndecidedDasher) {
    _currentPage.value = Page.ProductVariantSelectionPage(user)
  }

  fun goToGcp(fromPage: PageState.Authorized, userInfo: GeminiUserInfo.Business) {
    _currentPage.value = Page.GcpPage(BusinessOrDasher.Business(userInfo), profileInfo())
  }

  fun goToGcp(fromPage: Page.ProductVariantSelectionPage) {
    _currentPage.value = Page.GcpPage(BusinessOrDasher.Dasher(fromPage.user), fromPage.user.authState.profileInfo)
  }

  fun goToAidaPrivacyPolicy(fromPage: PageState.Authorized, userInfo: GeminiUserInfo) {
    _currentPage.value = Page.AidaPrivacyPolicyPage(FreeOrDasher.Free(userInfo, profileInfo()))
  }

  fun goToAidaPrivacyPolicy(fromPage: Page.ProductVariantSelectionPage) {
    _currentPage.value = Page.AidaPrivacyPolicyPage(FreeOrDasher.Dasher(fromPage.user))
  }

  fun goToContextSharingSettings(fromPage: Page.AidaPrivacyPolicyPage) {
    _currentPage.value = Page.ContextSharingSettingsPage(fromPage.user)
  }

  /** Back on the sign-in page the terms stay accepted: the pages after it are reached only so. */
  fun goBackToLogin(fromPage: Page.ProductVariantSelectionPage) {
    _currentPage.value = Page.LoginPage(PageState.Authorized(fromPage.user, termsAccepted = true))
  }

  fun goBackToLogin(fromPage: Page, user: GeminiUserInfo) {
    _currentPage.value = Page.LoginPage(PageState.Authorized(UserInfoState.Resolved(user), termsAccepted = true))
  }

  fun goBackToProductVariantSelection(fromPage: Page, user: UserInfoState.UndecidedDasher) {
    _currentPage.value = Page.ProductVariantSelectionPage(user)
  }

  fun goBackToAidaPrivacyPolicy(fromPage: Page.ContextSharingSettingsPage) {
    _currentPage.value = Page.AidaPrivacyPolicyPage(fromPage.user)
  }

  /** Cancel: the onboarding starts over on the sign-in page. */
  fun reset(fromPage: Page) {
    _currentPage.value = loginPage(termsAccepted = false)
  }

  /**
   * Onboards a business user, who chose a Cloud project, to the enterprise tier provider. With none (no provider
   * serves the enterprise tier) the onboarding stays incomplete.
   */
  fun finishBusinessOnboarding(fromPage: Page.GcpPage, project: Project) {
    val provider = ModelProvider.enterpriseTierProvider()
    if (provider == null) {
      logger.warn("No model provider serves the enterprise tier; the business onboarding is not completed")
      return
    }
    if (fromPage.user is BusinessOrDasher.Dasher) metricsReporter.logConfigurationEvent(ConfigurationEvent(isDasherUser = true))
    persister.storeUserInfo(GeminiUserInfo.Business)
    StudioBotAppSettings.getInstance().isOnboardingCompleted = true
    businessProvider.value = provider
  }

  /** Stores the context sharing choice (for [project] too when it is asked per project) and finishes the free provider's onboarding. */
  fun finishFreeOnboarding(fromPage: Page.ContextSharingSettingsPage, project: Project, contextSharingMode: ContextSharingMode) {
    StudioBotAppSettings.getInstance().contextSharingMode = contextSharingMode
    if (contextSharingMode == ContextSharingMode.AskPerProject) {
      project.service<StudioBotProjectSettings>().projectContextSharing = ProjectContextSharing.OptedIn
    }
    if (fromPage.user is FreeOrDasher.Dasher) {
      metricsReporter.logConfigurationEvent(ConfigurationEvent(isDasherUser = true))
      persister.storeUserInfo(GeminiUserInfo.Free)
    }
    _currentPage.value = loginPage(termsAccepted = false)
    freeOnboarding.setUserHasCompletedOnboarding()
  }

  sealed interface Page {
    data class LoginPage(val pageState: PageState) : Page {
      sealed interface PageState {
        data object Unauthorized : PageState

        data class Authorized(val userInfoState: UserInfoState, val termsAccepted: Boolean = false) : PageState
      }
    }

    /** A Dasher user chooses the free or the business variant. */
    data class ProductVariantSelectionPage(val user: UserInfoState.UndecidedDasher) : Page

    data class GcpPage(val user: BusinessOrDasher, val profileInfo: Authenticator.UserInfo) : Page

    data class AidaPrivacyPolicyPage(val user: FreeOrDasher) : Page

    data class ContextSharingSettingsPage(val user: FreeOrDasher) : Page
  }

  /** How a user reached the Cloud project page: as a business user, or as a Dasher user choosing business. */
  sealed interface BusinessOrDasher {
    data class Business(val user: GeminiUserInfo.Business) : BusinessOrDasher

    data class Dasher(val user: UserInfoState.UndecidedDasher) : BusinessOrDasher
  }

  /** How a user reached the free pages: as a free user, or as a Dasher user choosing the free variant. */
  sealed interface FreeOrDasher {
    val profileInfo: Authenticator.UserInfo

    data class Free(val user: GeminiUserInfo, override val profileInfo: Authenticator.UserInfo) : FreeOrDasher

    data class Dasher(val user: UserInfoState.UndecidedDasher) : FreeOrDasher {
      override val profileInfo: Authenticator.UserInfo
        get() = user.authState.profileInfo
    }
  }

  companion object {
    private val logger = thisLogger()

    fun getInstance(): StudioModelsOnboardingController = service()
  }
}
