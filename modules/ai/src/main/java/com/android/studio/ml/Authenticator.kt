package com.android.studio.ml

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.StateFlow

/** Signs the user in to the model service and tells who is signed in. */
interface Authenticator {
  val authenticationState: StateFlow<AuthState>

  /** The OAuth token of the signed-in user, or null. */
  val oauthToken: String?

  val isLoggedIn: Boolean
    get() = AuthState.hasProfileInfo(authenticationState.value)

  val isAuthorized: Boolean
    get() = AuthState.isAuthorized(authenticationState.value)

  val loggedInUser: UserInfo?
    get() = (authenticationState.value as? AuthState.HasProfileInfo)?.profileInfo

  suspend fun logIn(scopes: List<String> = emptyList())

  suspend fun logOut()

  /** A user's profile. */
  data class UserInfo(
    val fullName: String? = null,
    val givenName: String? = null,
    val email: String,
    val picture: String? = null,
  ) {
    /** The name to greet the user with: the given name, else the full name, else the email. */
    val friendlyName: String
      get() = givenName?.takeIf { it.isNotBlank() } ?: fullName?.takeIf { it.isNotBlank() } ?: email
  }

  sealed interface AuthState {
    /** A state that knows who the user is. */
    sealed interface HasProfileInfo : AuthState {
      val profileInfo: UserInfo
    }

    data object Initializing : AuthState

    data object LoggedOut : AuthState

    data object LoggingIn : AuthState

    /** Signed in, but the model service's APIs are not authorized yet. */
    data class LoggedIn(override val profileInfo: UserInfo) : HasProfileInfo

    /** Signed in, with the model service's APIs authorized. */
    data class Authorized(override val profileInfo: UserInfo) : HasProfileInfo

    /** Signed in with the model service's APIs authorized. */
    val hasAuthorized: Boolean
      get() = this is Authorized

    fun requireProfileInfo(): UserInfo =
      checkNotNull((this as? HasProfileInfo)?.profileInfo) { "No profile information in $this" }

    /**
     * The user that chat sessions are stored for: the signed-in user, or, with no one signed in (a
     * local model needs no sign-in), the local user of this machine.
     */
    fun toSessionUser(): UserInfo = (this as? HasProfileInfo)?.profileInfo ?: LOCAL_USER

    companion object {
      val LOCAL_USER = UserInfo(email = "local")

      fun isAuthorized(state: AuthState): Boolean = state is Authorized

      fun hasProfileInfo(state: AuthState): Boolean = state is HasProfileInfo
    }
  }

  companion object {
    /** The application's authenticator. */
    fun current(): Authenticator = getInstance()

    fun getInstance(): Authenticator = ApplicationManager.getApplication().getService(Authenticator::class.java)
  }
}
