package com.android.studio.ml

import com.google.gct.login2.LoginFeature

/** The assistant's sign-in features: signing in gives the model service access. */
abstract class GeminiLoginFeature : LoginFeature() {
  override val key: String = "Gemini"
}
