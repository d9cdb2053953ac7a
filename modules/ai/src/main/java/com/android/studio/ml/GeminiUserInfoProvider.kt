package com.android.studio.ml

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tells the kind of account of the signed-in user ([userInfo] is null while nobody is signed in). Without a
 * registered service the user counts as free tier: no licence is assumed.
 */
interface GeminiUserInfoProvider {
  val userInfo: StateFlow<GeminiUserInfo?>

  /** Reads the user's tier again (after an upgrade started from [upgradeFlow]); the default free user has none to read. */
  suspend fun refreshUserInfo(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow) {}

  companion object {
    private val FREE = object : GeminiUserInfoProvider {
      override val userInfo: StateFlow<GeminiUserInfo?> = MutableStateFlow(GeminiUserInfo.Free)
    }

    fun current(): GeminiUserInfoProvider =
      ApplicationManager.getApplication().getService(GeminiUserInfoProvider::class.java) ?: FREE
  }
}
