package com.google.tools.intellij.aiplugin.onboarding.compose

import com.android.studio.ml.Authenticator

/** Signs the user out; the onboarding starts again at the sign-in page. */
suspend fun signOut() = Authenticator.current().logOut()

/** Signs the user out and asks for a sign-in again, with another account where the user chooses one. */
suspend fun switchAccount() {
  Authenticator.current().logOut()
  Authenticator.current().logIn()
}
