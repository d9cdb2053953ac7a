package com.android.studio.ml

import com.android.studio.ml.bot.StudioBotFlags
import com.google.gct.login2.OAuthScope

/** The sign-in of business (Workspace) accounts, offered when the enterprise tier is supported. */
class GiasLoginFeature : GeminiLoginFeature() {
  override val key: String = "Gemini Enterprise"

  override val isAvailable: Boolean
    get() = StudioBotFlags.instance.supportGiasEnterprise()

  override val oAuthScopes: Collection<OAuthScope>
    get() = listOf(OAuthScope.Aida, OAuthScope.CloudPlatform)
}
