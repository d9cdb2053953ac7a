// Stand-in for the IDE's sign-in service (com.google.gct.login2.GoogleLoginService): a sign-in service is not rebuilt.
// The local user (named by the system property google.login.email, else <user.name>@localhost) counts as signed in
// unless the system property google.login.signedIn is false; logging in signs that user in, granting the scopes asked
// for (at start none, or all with -Dgoogle.login.authorized=true), logging out signs out.
package com.google.gct.login2

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Service
class GoogleLoginService {
  /** A signed-in user's profile. */
  data class User(
    val email: String, val fullName: String? = null, val givenName: String? = null, val picture: String? = null,
    val scopes: Set<OAuthScope> = emptySet(),
  )

  private val localUser =
    User(email = System.getProperty("google.login.email") ?: "${System.getProperty("user.name")}@localhost", givenName = System.getProperty("user.name"),
      scopes = if (System.getProperty("google.login.authorized").toBoolean()) OAuthScope.entries.toSet() else emptySet())

  private val activeUser = MutableStateFlow(localUser.takeIf { System.getProperty("google.login.signedIn", "true").toBoolean() })

  val activeUserFlow: StateFlow<User?>
    get() = activeUser

  fun isLoggedIn(): Boolean = activeUser.value != null

  fun logIn(scopes: Collection<OAuthScope>) {
    activeUser.value = (activeUser.value ?: localUser).let { it.copy(scopes = it.scopes + scopes) }
  }

  fun logOutAllUsers() {
    activeUser.value = null
  }

  companion object {
    @JvmStatic
    fun getInstance(): GoogleLoginService = ApplicationManager.getApplication().getService(GoogleLoginService::class.java)
  }
}
