package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Tells the kind of account of the signed-in user ([userInfo] is null while nobody is signed in). Without a
 * registered service the user counts as free tier: no licence is assumed.
 */
interface GeminiUserInfoProvider {
  val userInfo: StateFlow<GeminiUserInfo?>

  /** Whether the chat shows this provider's [LoginPage] until [userInfo] is known. */
  val isEnabled: Boolean
    get() = false

  /** The provider's own sign-in page, where the user's kind of account is settled. */
  @Composable
  fun LoginPage(project: Project, modifier: Modifier) {}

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
