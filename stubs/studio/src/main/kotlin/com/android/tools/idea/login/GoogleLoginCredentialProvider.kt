// Stand-in for the IDE's Google sign-in credentials: no one is signed in here, so there is no access token.
package com.android.tools.idea.login

object GoogleLoginCredentialProvider {
  /** The signed-in user's access token for Gemini as JSON; null, as no one signs in to this host. */
  @JvmStatic fun getGeminiAccessTokenAsJson(): String? = null
}
