/*
 * Tracks the Gemini sign-in state as a state flow derived from the login service's active user. On
 * construction it subscribes to the active-user flow on the application scope. Each user maps to
 * LoggedOut, LoggedIn or Authorized, depending on whether the selected login feature reports that
 * user's email as logged in. logIn shows LoggingIn, runs the feature's login, then recomputes the
 * state from the current active user. logOut only logs every user out and leaves the flow to
 * report the change.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.util.getApplicationScope
import com.google.gct.login2.GoogleLoginService
import com.google.gct.login2.LoginFeature
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

class GoogleLoginAuthenticator : Authenticator {
  private val _authStateFlow = MutableStateFlow<Authenticator.AuthState>(Authenticator.AuthState.LoggedOut)

  override val authenticationState = _authStateFlow.asStateFlow()

  private val giasLoginFeature: GiasLoginFeature = LoginFeature.feature<GiasLoginFeature>()
  internal val studioBotLoginFeature: StudioBotLoginFeature = LoginFeature.feature<StudioBotLoginFeature>()

  /**
   * The enterprise flag is read on each access, so the feature used for login and authorization
   * can change while the IDE runs.
   */
  private val geminiLoginFeature
    get() = if (StudioBotFlags.getInstance().supportGiasEnterprise()) {
      giasLoginFeature
    }
    else {
      studioBotLoginFeature
    }

  /**
   * Prefers the enterprise feature's token whenever that feature is logged in, whatever the flag
   * says; otherwise it returns the other feature's token, which may be null.
   */
  private val geminiOAuthToken: String?
    get() = if (giasLoginFeature.isLoggedIn()) giasLoginFeature.oAuthToken() else studioBotLoginFeature.oAuthToken()

  override val oauthToken: String?
    get() = geminiOAuthToken

  /**
   * Throws IllegalStateException when nobody is logged in or the active user is null; authState
   * reads it only for a non-null user.
   */
  internal val userInfo: Authenticator.UserInfo
    get() {
      check(service<GoogleLoginService>().isLoggedIn()) {
        "Cannot get profile information before logging in."
      }
      val user = checkNotNull(service<GoogleLoginService>().activeUserFlow.value) {
        "Unexpected error - logged in, but no active user"
      }
      return Authenticator.UserInfo(
        fullName = user.fullName,
        givenName = user.givenName,
        email = user.email,
        picture = user.picture,
      )
    }

  init {
    val scope = getApplicationScope()
    // Mirror the active Google user into the authentication state.
    service<GoogleLoginService>().activeUserFlow
      .map(::authState)
      .onEach(_authStateFlow::emit).launchIn(scope)
  }

  /**
   * For example, a signed-in user whose email the feature does not report as logged in becomes
   * LoggedIn, carrying the same profile as Authorized.
   */
  private fun authState(user: GoogleLoginService.User?) =
    if (user == null) Authenticator.AuthState.LoggedOut
    // logged in and authorized for the feature
    else if (geminiLoginFeature.isLoggedIn(user.email)) Authenticator.AuthState.Authorized(userInfo)
    else Authenticator.AuthState.LoggedIn(userInfo)

  override suspend fun logOut() {
    service<GoogleLoginService>().logOutAllUsers()
  }

  override suspend fun logIn(scopes: List<String>) {
    // LoggingIn shows while the login runs. It is replaced when the login returns, as a cancelled or
    // failed login leaves the active user unchanged and the active-user flow does not emit again.
    _authStateFlow.tryEmit(Authenticator.AuthState.LoggingIn)
    try {
      geminiLoginFeature.logIn()
    } finally {
      // Emitting in finally also resets the state when the login throws or is cancelled.
      _authStateFlow.emit(authState(service<GoogleLoginService>().activeUserFlow.value))
    }
  }
}
