package com.android.studio.ml

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * Keeps the kind of account ([GeminiUserInfo]) each signed-in user has chosen or been found to have, by e-mail, so
 * that a later start (or a tier check that fails) finds it again.
 */
@Service(Service.Level.APP)
class GiasUserInfoPersister {
  /** Stores [userInfo] for the user signed in now. */
  fun storeUserInfo(userInfo: GeminiUserInfo) {
    val email = Authenticator.current().loggedInUser?.email ?: return
    PropertiesComponent.getInstance().setValue(key(email), if (userInfo is GeminiUserInfo.Business) BUSINESS else FREE)
  }

  fun getUserInfo(authState: Authenticator.AuthState.Authorized): GeminiUserInfo? =
    when (PropertiesComponent.getInstance().getValue(key(authState.profileInfo.email))) {
      BUSINESS -> GeminiUserInfo.Business
      FREE -> GeminiUserInfo.Free
      else -> null
    }

  fun clearUserInfo(email: String) = PropertiesComponent.getInstance().unsetValue(key(email))

  companion object {
    private const val FREE = "Free"
    private const val BUSINESS = "Business"

    private fun key(email: String) = "gias.user.info.$email"

    fun getInstance(): GiasUserInfoPersister = service()
  }
}
