/*
 * Tracks the sign-in state for the StudioBot login feature as a StateFlow that starts as
 * LoggedOut. On construction it collects the login service's active-user flow in the application
 * scope and recomputes the state on each emission. The state is Authorized when the feature is
 * logged in, LoggedIn when only the account is signed in, and otherwise LoggedOut. logIn shows
 * LoggingIn while the feature login runs, then always recomputes the state.
 */
package com.android.studio.ml

import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.Authenticator.UserInfo
import com.android.studio.ml.util.applicationScope
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

class GoogleLoginAuthenticator: Authenticator {
  private val _authStateFlow = MutableStateFlow<AuthState>(AuthState.LoggedOut)

  override val authenticationState: StateFlow<AuthState> = _authStateFlow.asStateFlow()

  init {
    service<GoogleLoginService>().activeUserFlow
      .map {
        // logged in and authorized for this feature
        if (LoginFeature.feature<StudioBotLoginFeature>().isLoggedIn) AuthState.Authorized(getUserInfo())
        // logged in, but not authorized for this feature
        else if (service<GoogleLoginService>().isLoggedIn) AuthState.LoggedIn(getUserInfo())
        // logged out
        else AuthState.LoggedOut
      }
      .onEach { _authStateFlow.emit(it) }
      .launchIn(applicationScope)
  }


  /**
   * Read from the feature on every access and may be null.
   */
  override val oauthToken: String?
    get() = LoginFeature.feature<StudioBotLoginFeature>().oAuthToken()

  /**
   * Throws IllegalStateException when no account is logged in, or when the service reports a login
   * but has no active user profile.
   */
  internal fun getUserInfo(): UserInfo {
    check(service<GoogleLoginService>().isLoggedIn) {
      "Cannot get profile information before logging in."
    }

    val profile =
      service<GoogleLoginService>().activeUserFlow.value
        ?: error("Unexpected error - logged in, but no active user")
    return UserInfo(profile.name, profile.email, profile.picture)
  }

  override suspend fun logIn(scopes: List<String>) {
    // tryEmit on a MutableStateFlow never fails. LoggingIn holds until the login call returns
    // and the state is recomputed.
    _authStateFlow.tryEmit(AuthState.LoggingIn)
    try {
      LoginFeature.feature<StudioBotLoginFeature>().logIn()
    } finally {
      // Because this runs in finally, the state moves out of LoggingIn even when the login call
      // throws.
      _authStateFlow.emit(currentAuthState())
    }
  }

  /**
   * The feature check comes first, so Authorized wins when both the feature and the account report
   * a login.
   */
  private fun currentAuthState(): AuthState =
    if (LoginFeature.feature<StudioBotLoginFeature>().isLoggedIn) AuthState.Authorized(getUserInfo())
    else if (service<GoogleLoginService>().isLoggedIn) AuthState.LoggedIn(getUserInfo())
    else AuthState.LoggedOut
}
