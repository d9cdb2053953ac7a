// Stand-in for the IDE's sign-in feature (com.google.gct.login2): a sign-in service is not rebuilt; the stand-in is signed
// in as the local user unless the system property fst.signedIn is false, and logging in signs in. A feature registered
// on EP_NAME (a plug-in's sign-in, e.g. the assistant's) signs in through GoogleLoginService, no credentials asked.
package com.google.gct.login2

import com.intellij.openapi.extensions.ExtensionPointName
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

open class LoginFeature {
  private val signedIn = MutableStateFlow(System.getProperty("fst.signedIn", "true").toBoolean())

  val isLoggedIn: StateFlow<Boolean>
    get() = signedIn

  fun logInBlocking() {
    signedIn.value = true
  }

  /** The feature's name in the sign-in dialogs. */
  open val key: String = "Firebase"

  open val isAvailable: Boolean
    get() = true

  open val showInIntegrations: Boolean
    get() = true

  /** The access the feature asks for at sign-in. */
  open val oAuthScopes: Collection<OAuthScope>
    get() = emptyList()

  /** The page the IDE's first-run wizard shows for the feature; none here. */
  open val onboardingWizardEntry: OnboardingWizardEntry?
    get() = null

  /** A user (optionally: the user [email]) is signed in through the sign-in service and has granted this feature's scopes. */
  @JvmName("isLoggedInNow")
  fun isLoggedIn(email: String? = null): Boolean =
    GoogleLoginService.getInstance().activeUserFlow.value?.let { (email == null || it.email == email) && it.scopes.containsAll(oAuthScopes) } ?: false

  /** The signed-in user's access token: the stand-in issues one naming the user (servers' stand-ins take it as the user). */
  fun oAuthToken(): String? = GoogleLoginService.getInstance().activeUserFlow.value?.let { "stand-in-token:${it.email}" }

  /** Signs in through the sign-in service with this feature's scopes. */
  suspend fun logIn() {
    GoogleLoginService.getInstance().logIn(oAuthScopes)
  }

  /** The entry of a feature in the first-run wizard. */
  class OnboardingWizardEntry(val title: String)

  companion object {
    val EP_NAME: ExtensionPointName<LoginFeature> = ExtensionPointName.create("com.google.gct.login2.loginFeature")

    /** The registered feature of type [T]. */
    inline fun <reified T : LoginFeature> feature(): T =
      EP_NAME.findExtension(T::class.java) ?: error("No sign-in feature ${T::class.java.name} is registered")
  }
}

val fstLoginFeature = LoginFeature()
