package com.android.studio.ml

import com.android.tools.idea.flags.StudioFlags

/** The flags of the sign-in page that [GeminiUserInfoProvider]s offer. */
object LoginPageProviderFlags {
  /** Whether the user info provider's own sign-in page comes before, and apart from, the chat's onboarding. */
  fun separateLoginFromOnboarding(): Boolean = StudioFlags.STUDIOBOT_SEPARATE_LOGIN_FROM_ONBOARDING.get()
}
