package com.android.studio.ml.enterprise.login

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurationEvent
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.enterprise.GiasUserTypeFetcher
import com.android.studio.ml.enterprise.GiasUserTypeFetcherImpl
import com.android.studio.ml.enterprise.login.GeminiUserResolver.UserInfoState
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.launch

/**
 * The controller which determines the page that should be displayed in the login page for a
 * developer using a GIAS account.
 *
 * If the developer is a Dasher user who has to choose a product variant, the controller may wait
 * for the developer to choose a product variant on this panel.
 *
 * The chosen variant is stored through the [GiasUserInfoPersister].
 */
internal class GiasLoginPageController(
  private val appSettings: StudioBotAppSettings,
  parentDisposable: Disposable,
  private val authenticator: Authenticator,
  private val persister: GiasUserInfoPersister,
  private val giasUserTypeFetcher: GiasUserTypeFetcher,
  private val studioBotFlags: StudioBotFlags,
  private val metricsReporter: MetricsReporter,
  coroutineDispatcher: CoroutineDispatcher
) : Disposable {

  /**
   * SupervisorJob keeps a failing logIn launch from cancelling the scope and the auth-state
   * collector launched into it. Both stop when dispose cancels the scope.
   */
  private val scope = CoroutineScope(coroutineDispatcher + SupervisorJob() + CoroutineName(javaClass.name))

  private val userResolver = GeminiUserResolver(persister, giasUserTypeFetcher, studioBotFlags, metricsReporter)

  private val _userInfo: MutableStateFlow<GeminiUserInfo?> = MutableStateFlow(null)
  internal val userInfo: StateFlow<GeminiUserInfo?> = _userInfo.asStateFlow()

  internal val authState = authenticator.authenticationState

  private val _currentPage =
    MutableStateFlow<LoginPage>(LoginPage.AuthorizeApis(LoginPage.AuthorizeApis.PageState.Unauthorized))
  internal val currentPage = _currentPage.asStateFlow()

  init {
    // Disposal of the parent reaches dispose, which cancels the collector started below.
    Disposer.register(parentDisposable, this)

    // Each authentication state change resolves the user info and updates the current page. The
    // scan operator keeps the previous state so that a logout can be detected.
    authenticator.authenticationState
      .scan(null as Authenticator.AuthState?) { oldState, newState ->
        val userInfoState = userResolver.resolveUser(newState)
        // Every auth state change resets the page to AuthorizeApis, including while a Dasher user
        // is on a selection page, and termsAccepted goes back to false.
        _currentPage.value = LoginPage.AuthorizeApis(
          userInfoState?.let { userInfoState ->
            LoginPage.AuthorizeApis.PageState.Authorized(userInfoState)
          }
            ?: LoginPage.AuthorizeApis.PageState.Unauthorized
        )

        // The resolved user info is only stored when GIAS enterprise support is enabled.
        if (userInfoState is UserInfoState.Resolved && studioBotFlags.supportGiasEnterprise())
          persister.storeUserInfo(userInfoState.userInfo)

        // If the user logs out, clear the stored user info of the previous account.
        if (oldState is Authenticator.AuthState.HasProfileInfo
            && newState !is Authenticator.AuthState.HasProfileInfo
        ) persister.clearUserInfo(oldState.profileInfo.email)

        // Publish the updated user info (if the user has finished onboarding).
        _userInfo.value = if (appSettings.isOnboardingCompleted && userInfoState is UserInfoState.Resolved) {
          userInfoState.userInfo
        }
        else {
          null
        }

        // Returning newState makes it the oldState of the next emission. The seed is null, so the
        // first emission never clears stored info.
        newState
      }
      .launchIn(scope)
  }

  /**
   * This throws RuntimeException if the LoginPageProviderDisposable service is not registered for
   * the current application.
   */
  constructor() : this(
    StudioBotAppSettings.getInstance(),
    ApplicationManager.getApplication().getService(LoginPageProviderDisposable::class.java) ?: throw RuntimeException(
      "Cannot find service ${LoginPageProviderDisposable::class.java.name} (classloader=${LoginPageProviderDisposable::class.java.classLoader}, client=${ClientId.currentOrNull})"
    ),
    Authenticator.current(),
    GiasUserInfoPersister.getInstance(),
    GiasUserTypeFetcherImpl(),
    StudioBotFlags.getInstance(),
    MetricsReporter.getInstance(),
    Dispatchers.Default
  )

  /** Starts the authentication flow. */
  internal fun logIn() {
    scope.launch {
      authenticator.logIn()
    }
  }

  /** Reads the user's tier again (e.g. back from an upgrade), as a change of the auth state does. */
  internal suspend fun refreshUserInfo() {
    val userInfoState = userResolver.resolveUser(authenticator.authenticationState.value)
    if (userInfoState is UserInfoState.Resolved && studioBotFlags.supportGiasEnterprise()) persister.storeUserInfo(userInfoState.userInfo)
    // Only a user who is already known is read again.
    if (userInfoState is UserInfoState.Resolved && _userInfo.value != null) _userInfo.value = userInfoState.userInfo
  }

  /** Moves the controller to the API authorization page. */
  internal fun goBackToAuthorizePage(fromPage: LoginPage.DasherProductVariantSelection) {
    // Returning from variant selection keeps the terms marked accepted, since that page is
    // reachable only from an Authorized page.
    _currentPage.value =
      LoginPage.AuthorizeApis(
        LoginPage.AuthorizeApis.PageState.Authorized(fromPage.userInfoState, termsAccepted = true)
      )
  }

  /**
   * Moves the flow from the authorization page to the product variant selection, or publishes the
   * user info if it is already resolved.
   */
  internal fun goToProductVariantSelection(fromPage: LoginPage.AuthorizeApis.PageState.Authorized) {
    when (val userInfoState = fromPage.userInfoState) {
      is UserInfoState.Resolved -> {
        // This publishes without the onboarding check applied in the auth-state collector.
        _userInfo.value = userInfoState.userInfo
      }

      is UserInfoState.UndecidedDasher -> {
        // Product variants only make sense in the Dasher pipeline.
        _currentPage.value = LoginPage.DasherProductVariantSelection(userInfoState)
      }
    }
  }

  internal fun goBackToProductVariantSelection(fromPage: LoginPage.DasherProjectSelection) {
    _currentPage.value = LoginPage.DasherProductVariantSelection(fromPage.dasherUser)
  }

  internal fun goToProjectSelection(fromPage: LoginPage.DasherProductVariantSelection) {
    _currentPage.value = LoginPage.DasherProjectSelection(fromPage.userInfoState)
  }

  internal fun selectFree(fromPage: LoginPage.DasherProductVariantSelection) {
    // Both Dasher choices log the same giasDasherChoice event; the chosen variant is not part of
    // it.
    metricsReporter.logConfigurationEvent(
      ConfigurationEvent(
        isDasherUser = true
      )
    )
    val userInfo = GeminiUserInfo.Free
    // This is stored even when supportGiasEnterprise is off, unlike the store in the auth-state
    // collector.
    persister.storeUserInfo(userInfo)
    _userInfo.value = userInfo
  }

  internal fun selectBusiness(fromPage: LoginPage.DasherProjectSelection) {
    metricsReporter.logConfigurationEvent(
      ConfigurationEvent(
        isDasherUser = true
      )
    )
    val userInfo = GeminiUserInfo.Business
    // As in selectFree, this is stored without checking supportGiasEnterprise.
    persister.storeUserInfo(userInfo)
    _userInfo.value = userInfo
  }

  sealed interface LoginPage {
    /** The page where the user authorizes the APIs. */
    data class AuthorizeApis(val pageState: PageState) : LoginPage {
      sealed interface PageState {

        data object Unauthorized : PageState

        /** The user is signed in. */
        data class Authorized(val userInfoState: UserInfoState, val termsAccepted: Boolean = false) : PageState
      }
    }

    /** The page where a Dasher user must choose between the free and the business variant. */
    data class DasherProductVariantSelection(
      val userInfoState: UserInfoState.UndecidedDasher
    ) : LoginPage

    /** The page where a Dasher user selects a project. */
    data class DasherProjectSelection(val dasherUser: UserInfoState.UndecidedDasher) : LoginPage
  }

  override fun dispose() {
    // After this, auth state changes are no longer collected and pending logIn calls are
    // cancelled.
    scope.cancel("Disposing")
  }
  companion object {
    private val logger = thisLogger()
  }
}
