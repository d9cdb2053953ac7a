// Stand-in for the IDE's sign-in feature (com.google.gct.login2): a sign-in service is not rebuilt; the stand-in is signed
// in as the local user unless the system property fst.signedIn is false, and logging in signs in.
package com.google.gct.login2

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LoginFeature {
  private val signedIn = MutableStateFlow(System.getProperty("fst.signedIn", "true").toBoolean())

  val isLoggedIn: StateFlow<Boolean>
    get() = signedIn

  fun logInBlocking() {
    signedIn.value = true
  }
}

val fstLoginFeature = LoginFeature()
